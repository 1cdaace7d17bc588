/*
 * Maps each socket request type code to the handler object that processes events of that code. The
 * static block fills the public handlers table once, during class initialization, with a new
 * handler instance for every entry. A caller looks up a handler by the event's short code and
 * calls handle with the client and the event. Each instance is shared by all events with its code,
 * so a handler that kept per-event state in fields would carry it between events. A code with no
 * entry yields null from the table.
 */
package app.signaling;

import com.milatro.MilatroClient;

import java.util.HashMap;

import app.socket.RequestType;
import app.socket.SocketEvent;

public abstract class RequestHandler {

    /**
     * A plain HashMap. Entries put during static initialization are visible to any thread that
     * uses the class afterwards, but later changes from several threads would need their own
     * locking. Keys are boxed Short values, so a lookup must use a short code, not an int.
     */
    public static final HashMap<Short, RequestHandler> handlers = new HashMap<>();

    static {
        // If two RequestType constants share a value, the later put replaces the earlier handler
        // for that code.
        handlers.put(RequestType.PING.value, new PingHandler());
        handlers.put(RequestType.AUTHEN.value, new ConnectHandler());

        handlers.put(RequestType.CALL_START.value, new MakeCallHandler());
        handlers.put(RequestType.CALL_STATE_FROM_SERVER.value, new CallStatusHandler());
        handlers.put(RequestType.CALL_SDP_CANDIDATE_FROM_SERVER.value, new CallSignalHandler());
        // The call-stop reply handler reads the reply on the client's executor and does nothing
        // further with it.
        handlers.put(RequestType.CALL_STOP.value, new CallStopHandler());
        handlers.put(RequestType.CALL_STOP_FROM_SERVER.value, new CallEndedHandler());
        handlers.put(RequestType.CALL_START_FROM_SERVER.value, new IncomingCallHandler());
        handlers.put(RequestType.CALL_DTMF.value, new DtmfHandler());
        // The two DTMF codes get separate DtmfHandler instances of the same class.
        handlers.put(RequestType.CALL_DTMF2.value, new DtmfHandler());
        handlers.put(RequestType.CALL_INFO.value, new SendCallInfoHandler());
        handlers.put(RequestType.CALL_INFO_FROM_SERVER.value, new CallInfoHandler());
        handlers.put(RequestType.MSG_FROM_OTHER_DEVICE.value, new CallStateHandler());
        handlers.put(RequestType.PUSH_DEVICE_TOKEN_REGISTER.value, new PushRegisterHandler());
        handlers.put(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER.value, new PushUnregisterHandler());

        handlers.put(RequestType.CALL_STATE.value, new CallResultHandler());

        handlers.put(RequestType.CUSTOM_MESSAGE.value, new CustomMessageResultHandler());
        handlers.put(RequestType.CUSTOM_MESSAGE_FROM_SERVER.value, new CustomMessageHandler());

        handlers.put(RequestType.TRANSFER_CALL.value, new TransferCallHandler());

        handlers.put(RequestType.CHANGE_ATTRIBUTE.value, new StatusHandler());

        handlers.put(RequestType.SUBSCRIBE_FROM_SERVER.value, new TopicMessageHandler());

        // StatusResponseHandler is registered here and for CHAT_TRANSFER_RESPONSE,
        // CHAT_SEND_TRANSCRIPT and VIDEO_ROOM_CALL_STATE, each with its own instance.
        handlers.put(RequestType.CALL_SDP_CANDIDATE.value, new StatusResponseHandler());
        handlers.put(RequestType.HOLD.value, new HoldCallHandler());

        handlers.put(RequestType.VIDEO_ENDPOINT_JOIN_ROOM.value, new RoomConnectHandler());
        handlers.put(RequestType.VIDEO_PUBLISH_TRACK.value, new PublishVideoTrackHandler());
        handlers.put(RequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER.value, new RoomAnswerHandler());
        handlers.put(RequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.value, new IceCandidateHandler());
        handlers.put(RequestType.VIDEO_LEFT_ROOM.value, new RoomDisconnectHandler());
        handlers.put(RequestType.VIDEO_SUBSCRIBE_TRACK.value, new TrackSubscribeHandler());
        handlers.put(RequestType.VIDEO_UNPUBLISH_TRACK.value, new UnpublishVideoTrackHandler());
        handlers.put(RequestType.VIDEO_UNSUBSCRIBE_TRACK.value, new UnsubscribeVideoHandler());
        handlers.put(RequestType.VIDEO_ROOM_JOINED_FROM_SERVER.value, new ParticipantConnectedHandler());
        handlers.put(RequestType.VIDEO_TRACK_ADDED_FROM_SERVER.value, new VideoTrackAddedHandler());
        handlers.put(RequestType.VIDEO_TRACK_REMOVED_FROM_SERVER.value, new RemoveVideoTrackHandler());
        handlers.put(RequestType.VIDEO_ROOM_LEFT_FROM_SERVER.value, new RoomParticipantDisconnectHandler());
        // VIDEO_ROOM_SEND_MSG uses SendMessageHandler, while CHAT_MESSAGE below uses
        // ChatMessageSentHandler. The two are separate classes.
        handlers.put(RequestType.VIDEO_ROOM_SEND_MSG.value, new SendMessageHandler());
        handlers.put(RequestType.VIDEO_ROOM_MSG_FROM_SERVER.value, new RoomMessageHandler());

        handlers.put(RequestType.CHAT_CREATE_CONVERSATION.value, new ConversationHandler());
        handlers.put(RequestType.CHAT_DELETE_CONVERSATION.value, new ConversationDeleteHandler());
        handlers.put(RequestType.CHAT_CONVERSATION_LOAD.value, new ConversationListHandler());
        handlers.put(RequestType.CHAT_MESSAGE.value, new ChatMessageSentHandler());
        handlers.put(RequestType.CHAT_MESSAGE_FROM_SERVER.value, new MessageReceivedHandler());
        handlers.put(RequestType.CHAT_MESSAGE_LOAD.value, new GetMessagesHandler());
        handlers.put(RequestType.CHAT_MESSAGE_REPORT_FROM_SERVER.value, new MessageStatusHandler());
        handlers.put(RequestType.CHAT_MESSAGE_REPORT.value, new MessageReportHandler());
        handlers.put(RequestType.GET_USER_INFO.value, new UserListHandler());
        handlers.put(RequestType.GET_CONVERSATION.value, new ListConversationsHandler());
        handlers.put(RequestType.ADD_PARTICIPANTS.value, new ConversationAddedHandler());
        handlers.put(RequestType.REMOVE_PARTICIPANTS.value, new ParticipantsRemovedHandler());
        handlers.put(RequestType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER.value, new ParticipantRemovedHandler());
        handlers.put(RequestType.DELETE_MESSAGES.value, new DeleteMessagesHandler());
        handlers.put(RequestType.UPDATE_CONVERSATION.value, new ConversationUpdateHandler());
        handlers.put(RequestType.CHAT_BLOCK_USER.value, new BlockResponseHandler());
        // This handler does its database work inline on the thread that calls handle, unlike the
        // two executor-based handlers in this package.
        handlers.put(RequestType.CHAT_CONVERSATION_FOR_USERS.value, new ConversationsForUsersHandler());

        handlers.put(RequestType.CHAT_UNREAD_CONVERSATION_COUNT.value, new UnreadCountHandler());
        handlers.put(RequestType.CHAT_PIN_MESSAGE.value, new ConversationPinHandler());
        handlers.put(RequestType.CHAT_PIN_MESSAGE_FROM_SERVER.value, new ConvPinHandler());

        handlers.put(RequestType.CHAT_EDIT_MESSAGE.value, new MessageUpdateResponseHandler());
        handlers.put(RequestType.CHAT_EDIT_MESSAGE_FROM_SERVER.value, new MessageEditHandler());
        handlers.put(RequestType.CHAT_REVOKE_MESSAGE.value, new DeletedMessageHandler());
        handlers.put(RequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER.value, new MessagesRevokedHandler());
        handlers.put(RequestType.CHAT_CONVERSATION_ATTACHMENT.value, new MessageListHandler());
        handlers.put(RequestType.CHAT_SET_ROLE.value, new SetRoleHandler());
        handlers.put(RequestType.GET_MESSAGES_INFO.value, new ListMessagesHandler());

        handlers.put(RequestType.CHAT_USER_BEGIN_TYPING.value, new SimpleStatusHandler());
        handlers.put(RequestType.CHAT_USER_END_TYPING.value, new ErrorResponseHandler());
        handlers.put(RequestType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.value, new TypingEventHandler());
        handlers.put(RequestType.CHAT_USER_END_TYPING_NOTIFICATION.value, new UserTypingStopHandler());

        handlers.put(RequestType.CHAT_CONVERSATION_ENDED_NOTIFICATION.value, new ConversationEndHandler());

        handlers.put(RequestType.CHAT_JOIN_OA_CONVERSATION.value, new JoinOaConversationHandler());

        handlers.put(RequestType.CHAT_ROUTE_TO_AGENT.value, new ChatRequestHandler());
        handlers.put(RequestType.CHAT_AGENT_RESPONSE.value, new ChatRequestAnsweredHandler());
        handlers.put(RequestType.END_CHAT.value, new EndLiveChatHandler());
        handlers.put(RequestType.CHAT_USER_UPDATE_INFO.value, new UpdateUserInfoHandler());
        handlers.put(RequestType.TIMEOUT_ROUTE_TO_AGENT.value, new ChatAnswerTimeoutHandler());
        handlers.put(RequestType.TIMEOUT_ROUTE_TO_QUEUE.value, new TimeoutInQueueHandler());

        handlers.put(RequestType.CHAT_TRANSFER.value, new DeleteConversationHandler());
        // Incoming transfer notices create a TRANSFER ChatRequest that is stored in the client's
        // chatRequestsById before the live-chat listener is told.
        handlers.put(RequestType.CHAT_TRANSFER_FROM_SERVER.value, new ChatTransferNotificationHandler());
        handlers.put(RequestType.AGENT_CONTINUE_CHATTING.value, new GenericStatusHandler());
        handlers.put(RequestType.CHAT_TRANSFER_RESPONSE.value, new StatusResponseHandler());
        handlers.put(RequestType.CHAT_SEND_TRANSCRIPT.value, new StatusResponseHandler());
        handlers.put(RequestType.CHAT_REQUEST_LOAD.value, new ChatRequestListHandler());

        handlers.put(RequestType.VIDEO_ROOM_MAKE_CALL.value, new CallStartHandler());
        handlers.put(RequestType.VIDEO_ROOM_CALL_INVITE.value, new IncomingRoomCallHandler());
        handlers.put(RequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.value, new CallSignalingHandler());
        handlers.put(RequestType.VIDEO_ROOM_END_CALL_FROM_SERVER.value, new CallEndHandler());
        handlers.put(RequestType.VIDEO_ROOM_CALL_INVITE_CANCEL.value, new RoomCallEndedHandler());
        handlers.put(RequestType.VIDEO_ROOM_CALL_STATE.value, new StatusResponseHandler());
        handlers.put(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO.value, new PublishStateHandler());
        // Last entry; any code not registered above has no handler in the table.
        handlers.put(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.value, new VideoTrackHandler());
    }

    /**
     * Implementations call socketEvent.parse(). Some do their work on
     * milatroClient.executor, and others run inline on the calling thread.
     */
    public abstract void handle(final MilatroClient milatroClient, final SocketEvent socketEvent);
}
