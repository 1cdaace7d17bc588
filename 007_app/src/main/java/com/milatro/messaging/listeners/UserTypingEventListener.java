/*
 * Declares callbacks for a user starting and stopping typing in a conversation.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

public interface UserTypingEventListener {
    void onTyping(Conversation conversation, User user);

    void onEndTyping(Conversation conversation, User user);
}
