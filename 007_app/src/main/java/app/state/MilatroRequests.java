/*
 * Turns client operations into socket events. Each static method creates a SocketEvent for one
 * request type, fills its fields and enqueues it on the client's MessageChannel. When the client
 * has no socket, the event is built and then dropped with no error and no callback. stopCall and
 * endVideoRoomCall draw a fresh request id from the shared counter in SdkState, and every other
 * method uses the id the caller passes in. The methods cover call control, push-token
 * registration, chat messages and conversations, and video-room media toggles.
 */
package app.state;

import com.milatro.MilatroClient;
import com.milatro.common.MessageUtils;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import app.socket.RequestType;
import app.socket.SocketEvent;
import app.dispatch.MessageChannel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MilatroRequests {
  public static void stopCall(MilatroClient milatroClient, String callId) {
    SocketEvent eventStopCall = new SocketEvent(RequestType.CALL_STOP);
    // Pre-incrementing under counterLock, the same lock SdkState.nextRequestId holds, keeps
    // concurrent callers from getting the same id. For example, a counter of 41 yields 42 here and
    // leaves the counter at 42.
    synchronized (SdkState.counterLock) {
      eventStopCall.put("requestId", Integer.valueOf(++SdkState.requestCounter));
    }
    eventStopCall.put("callId", callId);
    MessageChannel socket = milatroClient.socket;
    // A null socket means the stop request is silently lost, and the caller gets no signal.
    if (socket != null) {
      socket.enqueue(eventStopCall);
    }
  }

  /**
   * Same flow as stopCall, drawing its own id from the shared counter, but for ending a video-room
   * call.
   */
  public static void endVideoRoomCall(MilatroClient milatroClient, String callId) {
    SocketEvent eventEndVideoRoomCall = new SocketEvent(RequestType.VIDEO_ROOM_END_CALL);
    synchronized (SdkState.counterLock) {
      eventEndVideoRoomCall.put("requestId", Integer.valueOf(++SdkState.requestCounter));
    }
    eventEndVideoRoomCall.put("callId", callId);
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventEndVideoRoomCall);
    }
  }

  /**
   * Reports a numeric call state under code, reusing the caller's request id instead of drawing a
   * new one.
   */
  public static void sendCallState(MilatroClient milatroClient, int requestId, String callId, int callState) {
    SocketEvent eventCallState = new SocketEvent(RequestType.CALL_STATE);
    eventCallState.put("requestId", Integer.valueOf(requestId));
    eventCallState.put("callId", callId);
    eventCallState.put("code", Integer.valueOf(callState));
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventCallState);
    }
  }

  /**
   * Video-room variant of sendCallState with the same three fields.
   */
  public static void sendVideoRoomCallState(MilatroClient milatroClient, int requestId, String callId, int callState) {
    SocketEvent eventVideoRoomCallState = new SocketEvent(RequestType.VIDEO_ROOM_CALL_STATE);
    eventVideoRoomCallState.put("requestId", Integer.valueOf(requestId));
    eventVideoRoomCallState.put("callId", callId);
    eventVideoRoomCallState.put("code", Integer.valueOf(callState));
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventVideoRoomCallState);
    }
  }

  /**
   * requestId and callId are written through RequestFields, and then the caller's info object is
   * attached as given.
   */
  public static void sendCallInfo(int requestId, MilatroClient milatroClient, JSONObject info, String callId) {
    SocketEvent eventCallInfo = new SocketEvent(RequestType.CALL_INFO);
    RequestFields.addRequestFields(requestId, eventCallInfo, "requestId", "callId", callId);
    eventCallInfo.put("info", info);
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventCallInfo);
    }
  }

  /**
   * Registers a device token with deviceType fixed at 2 and with production and voip both set to
   * true.
   */
  public static void registerPushToken(MilatroClient milatroClient, String deviceToken, String packageName, int requestId) {
    SocketEvent socketEvent = new SocketEvent(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
    socketEvent.put("requestId", Integer.valueOf(requestId));
    socketEvent.put("deviceType", Integer.valueOf(2));
    socketEvent.put("production", Boolean.TRUE);
    socketEvent.put("voip", Boolean.TRUE);
    socketEvent.put("packageName", packageName);
    socketEvent.put("deviceToken", deviceToken);
    // Sent only if a socket exists and MessageUtils.isEmpty reports the token as not empty;
    // otherwise the built event is discarded and nothing is reported.
    if (milatroClient.socket != null && !MessageUtils.isEmpty(deviceToken)) {
      milatroClient.socket.enqueue(socketEvent);
    }
  }

  /**
   * Unlike registration, this event carries projectId and userId and omits the production and voip
   * flags. The same socket and token check decides whether it is sent.
   */
  public static void unregisterPushToken(MilatroClient milatroClient, String deviceToken, String packageName, String userId, int projectId, int requestId) {
    SocketEvent socketEvent = new SocketEvent(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER);
    socketEvent.put("requestId", Integer.valueOf(requestId));
    socketEvent.put("deviceType", Integer.valueOf(2));
    socketEvent.put("packageName", packageName);
    socketEvent.put("deviceToken", deviceToken);
    socketEvent.put("projectId", Integer.valueOf(projectId));
    socketEvent.put("userId", userId);
    if (milatroClient.socket != null && !MessageUtils.isEmpty(deviceToken)) {
      milatroClient.socket.enqueue(socketEvent);
    }
  }

  /**
   * The hold flag is sent as given, so one event type serves both hold true and hold false.
   */
  public static void sendHold(MilatroClient milatroClient, int requestId, String callId, boolean hold) {
    SocketEvent eventHold = new SocketEvent(RequestType.HOLD);
    eventHold.put("requestId", Integer.valueOf(requestId));
    eventHold.put("callId", callId);
    eventHold.put("hold", Boolean.valueOf(hold));
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventHold);
    }
  }

  /**
   * Serializes a chat message into a nested message object plus top-level type, convId and
   * localDbId fields, then enqueues it.
   */
  public static void sendChatMessage(MilatroClient milatroClient, int requestId, Message message) {
    SocketEvent eventMsg = new SocketEvent(RequestType.CHAT_MESSAGE);
    eventMsg.put("requestId", Integer.valueOf(requestId));

    JSONObject messageJson = new JSONObject();
    try {
      // The text is sent under both content and text, so either key carries it.
      messageJson.put("content", message.getText());
      messageJson.put("text", message.getText());
      messageJson.put("messageType", message.getType().getValue());

      // Each matched type adds one sub-object named after it. Any other type adds none, leaving
      // only content, text and messageType.
      switch (message.getType()) {
        case LOCATION:
          JSONObject location = new JSONObject();
          location.put("lat", message.getLatitude());
          location.put("lon", message.getLongitude());
          messageJson.put("location", location);
          break;

        case CONTACT:
          JSONObject contact = new JSONObject();
          contact.put("vcard", message.getContact());
          messageJson.put("contact", contact);
          break;

        case PHOTO:
          JSONObject photo = new JSONObject();
          photo.put("filePath", message.getFileUrl());
          photo.put("thumbnail", message.getThumbnailUrl());
          // When getFilePath is non-empty, MessageUtils computes the ratio from that path.
          // Otherwise the ratio already stored on the message is sent, so a message with an empty
          // path sends getImageRatio().
          if (message.getFilePath() != null && message.getFilePath().length() > 0) {
            photo.put("ratio", MessageUtils.getImageAspectRatio(message.getFilePath()));
          } else {
            photo.put("ratio", message.getImageRatio());
          }
          messageJson.put("photo", photo);
          break;

        case AUDIO:
          JSONObject audio = new JSONObject();
          audio.put("filePath", message.getFileUrl());
          audio.put("duration", message.getDuration());
          messageJson.put("audio", audio);
          break;

        case VIDEO:
          JSONObject video = new JSONObject();
          video.put("filePath", message.getFileUrl());
          video.put("thumbnail", message.getThumbnailUrl());
          // The video ratio comes from getThumbnail when that is non-empty, not from the file path
          // as for photos. Otherwise the stored ratio is used.
          if (message.getThumbnail() != null && message.getThumbnail().length() > 0) {
            video.put("ratio", MessageUtils.getImageAspectRatio(message.getThumbnail()));
          } else {
            video.put("ratio", message.getImageRatio());
          }
          video.put("duration", message.getDuration());
          messageJson.put("video", video);
          break;

        case FILE:
          JSONObject file = new JSONObject();
          file.put("filePath", message.getFileUrl());
          file.put("filename", message.getFileName());
          file.put("length", message.getFileLength());
          messageJson.put("file", file);
          break;

        case STICKER:
          JSONObject sticker = new JSONObject();
          sticker.put("category", message.getStickerCategory());
          sticker.put("name", message.getStickerName());
          messageJson.put("sticker", sticker);
          break;

        default:
          break;
      }

      // metadata is added only when custom data exists, so the key is absent rather than null.
      JSONObject metadata = message.getCustomData();
      if (metadata != null) {
        messageJson.put("metadata", metadata);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

    eventMsg.put("message", messageJson);
    // The type value is repeated at top level as a Short, alongside messageType inside the message
    // object.
    eventMsg.put("type", Short.valueOf(message.getType().getValue()));
    eventMsg.put("convId", message.getConversationId());
    eventMsg.put("localDbId", message.getLocalId());
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventMsg);
    }
  }

  /**
   * The status integer is passed through without checks, and the conversation id is taken from the
   * message itself.
   */
  public static void sendMessageReport(MilatroClient milatroClient, int requestId, Message message, int status) {
    SocketEvent eventChatMsgReport = new SocketEvent(RequestType.CHAT_MESSAGE_REPORT);
    // The report marks the given message's sequence and time as the last one with the given status.
    eventChatMsgReport.put("lastMsgSeq", Long.valueOf(message.getSequence()));
    eventChatMsgReport.put("lastMsgTimestamp", Long.valueOf(message.getCreatedAt()));
    eventChatMsgReport.put("status", Integer.valueOf(status));
    eventChatMsgReport.put("convId", message.getConversationId());
    eventChatMsgReport.put("requestId", Integer.valueOf(requestId));
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventChatMsgReport);
    }
  }

  /**
   * Always sends lastUpdateGreater, lastUpdateSmaller, limit and requestId. The remaining filters
   * are added only when they are set.
   */
  public static void loadConversations(int requestId, MilatroClient milatroClient, long lastUpdateGreater, long lastUpdateSmaller, int limit, boolean loadAllConversations, boolean unreadOnly, String oaId, List<Conversation.ChannelType> channelTypes, ConversationFilter.ConversationFilterChatSupportStatus chatSupportStatus) {
    SocketEvent eventConvLoad = new SocketEvent(RequestType.CHAT_CONVERSATION_LOAD);
    eventConvLoad.put("lastUpdateGreater", Long.valueOf(lastUpdateGreater));
    eventConvLoad.put("lastUpdateSmaller", Long.valueOf(lastUpdateSmaller));
    eventConvLoad.put("limit", Integer.valueOf(limit));
    eventConvLoad.put("requestId", Integer.valueOf(requestId));
    // Boolean filters are written only when true, so false leaves the key out entirely.
    if (loadAllConversations) {
      eventConvLoad.put("loadAllConversations", Boolean.TRUE);
    }
    if (unreadOnly) {
      eventConvLoad.put("unread", Boolean.TRUE);
    }
    if (oaId != null) {
      eventConvLoad.put("oaId", oaId);
    }
    // A null or empty list adds no channelTypes. Otherwise each type's value is copied in list
    // order, so two types give a two-element array.
    if (channelTypes != null && channelTypes.size() > 0) {
      JSONArray channelTypeValues = new JSONArray();
      for (int index = 0; index < channelTypes.size(); index++) {
        channelTypeValues.put(channelTypes.get(index).getValue());
      }
      eventConvLoad.put("channelTypes", channelTypeValues);
    }
    // The support status goes out under the key ended as a Short.
    if (chatSupportStatus != null) {
      eventConvLoad.put("ended", Short.valueOf(chatSupportStatus.getValue()));
    }
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(eventConvLoad);
    }
  }

  /**
   * Always sends the sequence window, conversation, sort, limit and both deleted-message flags.
   * sort is passed as a raw string.
   */
  public static void loadChatMessages(int requestId, MilatroClient milatroClient, String convId, long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMessage, int loadDeletedMessageContent, boolean allowToLoadHistory) {
    SocketEvent eventMsgLoad = new SocketEvent(RequestType.CHAT_MESSAGE_LOAD);
    eventMsgLoad.put("requestId", Integer.valueOf(requestId));
    eventMsgLoad.put("seqGreater", Long.valueOf(seqGreater));
    eventMsgLoad.put("seqSmaller", Long.valueOf(seqSmaller));
    eventMsgLoad.put("convId", convId);
    eventMsgLoad.put("sort", sort);
    eventMsgLoad.put("limit", Integer.valueOf(limit));
    eventMsgLoad.put("loadDeletedMessage", Integer.valueOf(loadDeletedMessage));
    eventMsgLoad.put("loadDeletedMessageContent", Integer.valueOf(loadDeletedMessageContent));
    // Written only when true, so the value sent is always true.
    if (allowToLoadHistory) {
      eventMsgLoad.put("allowToLoadHistory", Boolean.valueOf(allowToLoadHistory));
    }
    MessageChannel messageChannel = milatroClient.socket;
    if (messageChannel != null) {
      messageChannel.enqueue(eventMsgLoad);
    }
  }

  /**
   * convIds is sent as a single unparsed string.
   */
  public static void getConversation(int requestId, MilatroClient milatroClient, String convIds) {
    SocketEvent eventGetConv = new SocketEvent(RequestType.GET_CONVERSATION);
    eventGetConv.put("convIds", convIds);
    eventGetConv.put("requestId", Integer.valueOf(requestId));
    MessageChannel messageChannel = milatroClient.socket;
    if (messageChannel != null) {
      messageChannel.enqueue(eventGetConv);
    }
  }

  /**
   * Sends a boolean answer for a conversation together with an integer channelType.
   */
  public static void sendAgentResponse(MilatroClient milatroClient, int requestId, String convId, boolean answer, int channelType) {
    SocketEvent agentResponse = new SocketEvent(RequestType.CHAT_AGENT_RESPONSE);
    agentResponse.put("requestId", Integer.valueOf(requestId));
    agentResponse.put("convId", convId);
    agentResponse.put("answer", Boolean.valueOf(answer));
    agentResponse.put("channelType", Integer.valueOf(channelType));
    MessageChannel messageChannel = milatroClient.socket;
    if (messageChannel != null) {
      messageChannel.enqueue(agentResponse);
    }
  }

  /**
   * Each field is optional, and if both are null the event still goes out with only requestId.
   */
  public static void blockUser(MilatroClient milatroClient, int requestId, String userIds, String groupInviteBlocks) {
    SocketEvent blockRequest = new SocketEvent(RequestType.CHAT_BLOCK_USER);
    blockRequest.put("requestId", Integer.valueOf(requestId));
    if (userIds != null) {
      blockRequest.put("blockUser", userIds);
    }
    if (groupInviteBlocks != null) {
      blockRequest.put("block_group_invite", groupInviteBlocks);
    }
    MessageChannel socketChannel = milatroClient.socket;
    if (socketChannel != null) {
      socketChannel.enqueue(blockRequest);
    }
  }

  /**
   * The msgIds array is attached as given, and deleteForAll goes under the key delete as an
   * integer.
   */
  public static void revokeMessages(MilatroClient milatroClient, int requestId, String convId, JSONArray msgIds, int deleteForAll) {
    SocketEvent revokeEvent = new SocketEvent(RequestType.CHAT_REVOKE_MESSAGE);
    RequestFields.addRequestFields(requestId, revokeEvent, "requestId", "convId", convId);
    revokeEvent.put("msgIds", msgIds);
    revokeEvent.put("delete", Integer.valueOf(deleteForAll));
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(revokeEvent);
    }
  }

  /**
   * role must be non-null because its value is read before sending.
   */
  public static void setRole(MilatroClient milatroClient, int requestId, String convId, String userId, User.Role role) {
    SocketEvent setRoleEvent = new SocketEvent(RequestType.CHAT_SET_ROLE);
    RequestFields.addRequestFields(requestId, setRoleEvent, "requestId", "convId", convId);
    setRoleEvent.put("userId", userId);
    setRoleEvent.put("role", role.getValue());
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(setRoleEvent);
    }
  }

  /**
   * Like sendAgentResponse, but without a channel type.
   */
  public static void sendTransferResponse(MilatroClient milatroClient, int requestId, String convId, boolean answer) {
    SocketEvent transferResponse = new SocketEvent(RequestType.CHAT_TRANSFER_RESPONSE);
    transferResponse.put("requestId", Integer.valueOf(requestId));
    transferResponse.put("convId", convId);
    transferResponse.put("answer", Boolean.valueOf(answer));
    MessageChannel messageChannel = milatroClient.socket;
    if (messageChannel != null) {
      messageChannel.enqueue(transferResponse);
    }
  }

  /**
   * Toggles one media type in a room. mediaType and serverTrackId are passed unchanged along with
   * the enable flag.
   */
  public static void enableDisableAudioVideo(MilatroClient milatroClient, int requestId, String roomId, int mediaType, boolean enable, String serverTrackId) {
    SocketEvent adiVideoEvent = new SocketEvent(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
    adiVideoEvent.put("requestId", Integer.valueOf(requestId));
    adiVideoEvent.put("roomId", roomId);
    adiVideoEvent.put("mediaType", Integer.valueOf(mediaType));
    adiVideoEvent.put("enable", Boolean.valueOf(enable));
    adiVideoEvent.put("serverTrackId", serverTrackId);
    MessageChannel socket = milatroClient.socket;
    if (socket != null) {
      socket.enqueue(adiVideoEvent);
    }
  }
}
