/*
 * Runs two or three connected clients through creating conversations, sending text and photo
 * messages, typing, revoking, deleting, blocking and local cache queries, and checks each outcome
 * against the text lines recorded for each user. The helpers user, conversation, send and
 * sendPhoto wrap the SDK's callback calls, so each test reads as a sequence of awaited event lines
 * and objects taken back with next. Both photo tests also start a REST server for uploads and
 * close it in a finally block.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import milatro.signaling.RestServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Conversations and messages between two users through the signaling stand-in, with the local
 * SQLite cache.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatTest extends SdkTestSupport {

    /** Connects a user whose change and typing events are recorded too. */
    Events user(String userId) {
        // The change and typing listeners are added on top of whatever connect already records, so
        // tests can await both kinds of line on the same Events.
        final Events events = connect(userId);
        events.client.setChangeEventListener(new ChangeEventListener() {
            @Override
            public void onChangeEvent(MilatroChange change) {
                // A change object that is not a Message is cast to Conversation. Lines come out
                // as, for example, "change INSERT message hello bob DELIVERED" or "change INSERT
                // conversation conv-…", and tests match them by prefix.
                Object o = change.getObject();
                String what = o instanceof Message ? "message " + ((Message) o).getText() + " " + ((Message) o).getState()
                        : "conversation " + ((Conversation) o).getId();
                events.add("change " + change.getType() + " " + what, null);
            }
        });
        // Only the user id is recorded, as "typing alice" or "end typing alice"; the conversation
        // argument is dropped.
        events.client.setUserTypingEventListener(new UserTypingEventListener() {
            @Override
            public void onTyping(Conversation conversation, User user) {
                events.add("typing " + user.getUserId(), null);
            }

            @Override
            public void onEndTyping(Conversation conversation, User user) {
                events.add("end typing " + user.getUserId(), null);
            }
        });
        return events;
    }

    /**
     * One partner gives a distinct one-to-one conversation with an empty name. Two or more give a
     * non-distinct group named "group"; for example, with "bob" and "carol" the flags are distinct
     * false and group true. The returned Conversation is the one the create callback hands back,
     * not one built here.
     */
    Conversation conversation(Events from, String... with) {
        List<User> users = new ArrayList<>();
        for (String id : with) {
            users.add(new User(id));
        }
        ConversationOptions options = new ConversationOptions();
        options.setDistinct(with.length == 1);
        options.setGroup(with.length > 1);
        options.setName(with.length > 1 ? "group" : "");
        from.client.createConversation(users, options, from.<Conversation>callback("create"));
        from.await("create ok");
        return from.next(Conversation.class);
    }

    Message send(Events from, Conversation conv, String text) {
        Message message = new Message(text);
        conv.sendMessage(from.client, message, from.status("send"));
        // The test fails unless the send status is exactly "send ok". The returned Message is the
        // local object passed to sendMessage.
        assertEquals("send ok", from.await("send"));
        return message;
    }

    /** Sends a photo of the given size, written as a JPEG file; its status comes as "photo". */
    Message sendPhoto(Events from, Conversation conv, String fileName, int width, int height) throws Exception {
        // The JPEG is written to the Robolectric application's cache directory. The pixels are
        // blank ARGB_8888 at quality 90, because only the file's size and its upload matter.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Message photo = new Message(Message.Type.PHOTO);
        photo.setFilePath(file.getAbsolutePath());
        // Unlike send, this does not wait; callers await the "photo" status line or the change
        // lines themselves.
        conv.sendMessage(from.client, photo, from.status("photo"));
        return photo;
    }

    @Test
    public void createsAConversationAndGetsItLocallyAndFromTheServer() {
        Events alice = user("alice");
        user("bob");
        Conversation conv = conversation(alice, "bob");
        // Conversation ids are assigned by the server and begin with "conv-".
        assertTrue(conv.getId().startsWith("conv-"));

        // The first lookup reads alice's local cache and the second asks the server. The server
        // copy lists both participants, alice and bob, hence the size of 2.
        alice.client.getConversation(conv.getId(), alice.<Conversation>callback("local"));
        alice.await("local ok");
        assertEquals(conv.getId(), alice.next(Conversation.class).getId());

        alice.client.getConversationFromServer(conv.getId(), alice.<Conversation>callback("server"));
        alice.await("server ok");
        assertEquals(2, alice.next(Conversation.class).getParticipants().size());

        // A distinct conversation with the same user is the existing one.
        assertEquals(conv.getId(), conversation(alice, "bob").getId());
    }

    @Test
    public void sendsAndReceivesATextMessage() {
        Events alice = user("alice");
        Events bob = user("bob");
        Conversation conv = conversation(alice, "bob");
        send(alice, conv, "hello bob");
        // Bob's inserted copy already arrives in the DELIVERED state.
        assertEquals("change INSERT message hello bob DELIVERED", bob.await("change INSERT message hello"));
        // bob's client reports delivery, which raises the state of alice's copy.
        alice.await("change UPDATE message hello bob DELIVERED");

        // The single message from alice is bob's only unread one, so the total is 1.
        bob.client.getTotalUnread(bob.<Integer>callback("unread"));
        bob.await("unread ok");
        assertEquals(Integer.valueOf(1), bob.next(Integer.class));
    }

    @Test
    public void listsConversationsNewestFirst() throws Exception {
        Events alice = user("alice");
        user("bob");
        user("carol");
        Conversation withBob = conversation(alice, "bob");
        Conversation withCarol = conversation(alice, "carol");
        // The 5 ms pause makes the send to withBob come strictly later than withCarol's creation,
        // so the newest-first order does not depend on timing.
        Thread.sleep(5);
        send(alice, withBob, "latest");

        alice.client.getLastConversations(10, alice.<List<Conversation>>callback("last"));
        alice.await("last ok");
        List<Conversation> last = alice.next(List.class);
        // WithBob is created first, but the later message updates it, so it lists before
        // withCarol.
        assertEquals(Arrays.asList(withBob.getId(), withCarol.getId()), ids(last));

        long before = last.get(0).getUpdateAt();
        // Passing withBob's own update time returns only withCarol, so the bound is exclusive: a
        // conversation updated exactly at that time is left out.
        alice.client.getConversationsBefore(before, 10, alice.<List<Conversation>>callback("before"));
        alice.await("before ok");
        assertEquals(Arrays.asList(withCarol.getId()), ids(alice.next(List.class)));

        alice.client.getLocalConversations("alice", alice.<List<Conversation>>callback("localList"));
        alice.await("localList ok");
        assertEquals(2, alice.next(List.class).size());
    }

    /**
     * The result keeps the list's order. Each element is cast, so the list must hold only
     * Conversation objects.
     */
    static List<String> ids(List<?> conversations) {
        List<String> ids = new ArrayList<>();
        for (Object c : conversations) {
            ids.add(((Conversation) c).getId());
        }
        return ids;
    }

    @Test
    public void loadsMessagesFromTheServerAndLocally() {
        Events alice = user("alice");
        Events bob = user("bob");
        Conversation conv = conversation(alice, "bob");
        send(alice, conv, "one");
        send(alice, conv, "two");
        // Waiting for bob to receive "two" ensures both messages have reached him before his
        // history is read.
        bob.await("change INSERT message two");

        bob.client.getConversation(conv.getId(), bob.<Conversation>callback("conv"));
        bob.await("conv ok");
        Conversation bobsCopy = bob.next(Conversation.class);
        bobsCopy.getLastMessages(bob.client, 10, bob.<List<Message>>callback("history"));
        bob.await("history ok");
        List<?> history = bob.next(List.class);
        // The server history is ordered oldest first, so its last entry is the newest message,
        // "two".
        assertEquals("two", ((Message) history.get(history.size() - 1)).getText());

        bobsCopy.getLocalMessages(bob.client, 10, bob.<List<Message>>callback("local"));
        bob.await("local ok");
        List<?> local = bob.next(List.class);
        // The local list has the same order, with "one" just before "two" at the end.
        assertEquals("one", ((Message) local.get(local.size() - 2)).getText());
    }

    @Test
    public void typingIsShownToTheOtherUser() {
        Events alice = user("alice");
        Events bob = user("bob");
        Conversation conv = conversation(alice, "bob");
        send(alice, conv, "first");
        // The typing calls start only after bob has received a message in this conversation.
        bob.await("change INSERT message first");
        conv.beginTyping(alice.client, alice.status("typing"));
        assertEquals("typing alice", bob.await("typing"));
        conv.endTyping(alice.client, alice.status("end"));
        assertEquals("end typing alice", bob.await("end typing"));
    }

    @Test
    public void revokesAndDeletesMessages() throws Exception {
        Events alice = user("alice");
        Events bob = user("bob");
        Conversation conv = conversation(alice, "bob");
        send(alice, conv, "oops");
        bob.await("change INSERT message oops");
        // Alice's own copy is read back from her cache to get the message's id. The Message object
        // given to send is not used for that.
        alice.client.getConversation(conv.getId(), alice.<Conversation>callback("c"));
        alice.await("c ok");
        alice.next(Conversation.class).getLocalMessages(alice.client, 10, alice.<List<Message>>callback("msgs"));
        alice.await("msgs ok");
        List<?> msgs = alice.next(List.class);
        Message oops = (Message) msgs.get(msgs.size() - 1);

        // Revoking with true makes bob's client see a DELETE change for the message.
        alice.client.revokeMessages(conv.getId(), new JSONArray().put(oops.getId()), true, alice.status("revoke"));
        assertEquals("revoke ok", alice.await("revoke"));
        bob.await("change DELETE message");

        // Deleting the already revoked message by the same id still reports success.
        alice.client.deleteMessages(conv.getId(), new JSONArray().put(oops.getId()), alice.status("delete"));
        assertEquals("delete ok", alice.await("delete"));
    }

    @Test
    public void refusedRequestsWithoutAMessageAreAnswered() {
        Events alice = user("alice");
        Events bob = user("bob");
        Conversation conv = conversation(alice, "bob");
        // bob revokes a message that is not his and deletes in a conversation he is not in
        bob.client.revokeMessages(conv.getId(), new JSONArray().put("msg-of-alice"), true, bob.status("revoke"));
        // Refusals come back as "<name> error <code> <message>". Here the code is 1 and the
        // message is null.
        assertEquals("revoke error 1 null", bob.await("revoke"));
        bob.client.deleteMessages("conv-none", new JSONArray().put("msg-of-alice"), bob.status("delete"));
        assertEquals("delete error 1 null", bob.await("delete"));
    }

    @Test
    public void changesParticipantsOfAGroup() {
        Events alice = user("alice");
        user("bob");
        Conversation group = conversation(alice, "bob", "carol");
        // The add and remove callbacks each return the users that changed, so the first entry is
        // the one just added (dave) or removed (carol). Dave is never connected.
        group.addParticipants(alice.client, Arrays.asList(new User("dave")), alice.<List<User>>callback("add"));
        alice.await("add ok");
        assertEquals("dave", ((User) alice.next(List.class).get(0)).getUserId());
        group.removeParticipants(alice.client, Arrays.asList(new User("carol")), alice.<List<User>>callback("remove"));
        alice.await("remove ok");
        assertEquals("carol", ((User) alice.next(List.class).get(0)).getUserId());
    }

    @Test
    public void blockedUsersCannotWrite() {
        Events alice = user("alice");
        Events bob = user("bob");
        Conversation conv = conversation(alice, "bob");
        send(alice, conv, "hi");
        bob.await("change INSERT message hi");
        // BlockUser takes the conversation id, not a user id; the server then records alice as
        // blocked by bob.
        bob.client.blockUser(conv.getId(), bob.status("block"));
        assertEquals("block ok", bob.await("block"));
        assertEquals("[alice]", server.chat.blockedBy("bob").toString());

        conv.sendMessage(alice.client, new Message("again"), alice.status("send"));
        // Any outcome other than "send ok" passes, whatever the error code.
        assertNotEquals("send ok", alice.await("send"));
    }

    @Test
    public void clearDbForgetsLocalData() {
        Events alice = user("alice");
        user("bob");
        conversation(alice, "bob");
        // After clearDb, local reads report error -3 instead of an empty list.
        alice.client.clearDb();
        alice.client.getLocalConversations("alice", alice.<List<Conversation>>callback("local"));
        assertTrue(alice.await("local").startsWith("local error -3"));
    }

    @Test
    public void aPhotoTheUploadServiceRefusesIsDropped() throws Exception {
        // The REST server is built on the same server object and closed in finally, so it is shut
        // down even when an assertion fails.
        RestServer rest = new RestServer(server);
        try {
            Events alice = user("alice");
            user("bob");
            // No such path on the upload host: it answers 404.
            alice.client.setBaseAPIUrl(rest.baseUrl() + "/missing");
            sendPhoto(alice, conversation(alice, "bob"), "refused.jpg", 200, 100);
            // The refused upload removes the photo message locally, which shows up as a DELETE
            // change, and the upload service stores nothing.
            alice.await("change DELETE message Photo");
            assertTrue(rest.files.isEmpty());
        } finally {
            rest.close();
        }
    }

    @Test
    public void sendsAPhotoThroughTheUploadService() throws Exception {
        RestServer rest = new RestServer(server);
        try {
            Events alice = user("alice");
            Events bob = user("bob");
            alice.client.setBaseAPIUrl(rest.baseUrl());
            // A 2000 by 1000 photo is large enough that a separate thumbnail is uploaded beside
            // it.
            Message photo = sendPhoto(alice, conversation(alice, "bob"), "photo.jpg", 2000, 1000);
            assertEquals("photo ok", alice.await("photo"));

            // The photo and its thumbnail were uploaded, and bob gets the photo's address.
            assertEquals(2, rest.files.size());
            bob.await("change INSERT message Photo");
            // The file URL is read from the Message object that was passed to sendMessage, so the
            // upload sets it on that same object.
            assertTrue(rest.files.containsKey(photo.getFileUrl()));
        } finally {
            rest.close();
        }
    }
}
