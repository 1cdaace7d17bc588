package com.milatro.video;

import android.content.Context;

import app.dispatch.MessageChannel;
import app.signal.IceServerInfo;
import app.socket.RequestType;
import app.socket.SocketEvent;
import app.state.SdkState;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.call.WebRtcCallSession;
import com.milatro.listener.MilatroRoomListener;

import java.util.LinkedList;

import org.webrtc.MediaConstraints;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

/**
 * Entry to video rooms: joins a room by its token, for the host or for a room call.
 */
public class MilatroVideo {

    /** How a track fills its view; the names match org.webrtc.RendererCommon.ScalingType. */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /** ICE servers the signaling server gave on connect, used by every peer connection. */
    public static LinkedList<IceServerInfo> iceServers = new LinkedList<>();

    /**
     * Asks the server to join the room of roomToken; RoomConnectTask completes the room and tells
     * the listener.
     */
    public static MilatroRoom connect(MilatroClient client, String roomToken, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client, listener);
        int requestId = SdkState.nextRequestId();
        MilatroClient.rooms.put(requestId, room);
        SocketEvent event = new SocketEvent(RequestType.VIDEO_ENDPOINT_JOIN_ROOM);
        event.put("requestId", requestId);
        event.put("roomToken", roomToken);
        MessageChannel socket = client.socket;
        if (socket != null) {
            socket.enqueue(event);
        }
        return room;
    }

    /**
     * A local track to publish: the microphone and, when asked for and the device has one, the
     * camera at the given size (800x480 when none is given).
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options) {
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.rtcHelper = RtcHelper.getInstance(context);
        track.local = true;
        track.mediaStream = RtcHelper.factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        track.setAudioEnabled(options.audioEnabled());
        track.setVideoEnabled(false);
        if (options.audioEnabled()) {
            track.audioSource = RtcHelper.factory.createAudioSource(new MediaConstraints());
            track.audioTrack = RtcHelper.factory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), track.audioSource);
            track.mediaStream.addTrack(track.audioTrack);
        }
        VideoCapturer capturer = options.videoEnabled() ? WebRtcCallSession.createCameraCapturer(context) : null;
        if (capturer != null) {
            VideoDimensions size = options.getVideoDimensions() != null ? options.getVideoDimensions() : new VideoDimensions(800, 480);
            track.videoSource = RtcHelper.factory.createVideoSource(capturer.isScreencast());
            track.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", RtcHelper.eglContext);
            capturer.initialize(track.surfaceTextureHelper, context, track.videoSource.getCapturerObserver());
            capturer.startCapture(size.width, size.height, 30);
            track.videoCapturer = capturer;
            track.videoTrack = RtcHelper.factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), track.videoSource);
            track.mediaStream.addTrack(track.videoTrack);
            track.setVideoEnabled(true);
        }
        return track;
    }

    /**
     * Joins the room of a room call. The call subscribes the room's tracks itself once it is
     * answered, so the room has no listener of its own.
     */
    public static void joinRoom(MilatroClient client, MilatroCall2 call) {
        call.room = connect(client, call.roomToken, null);
    }
}
