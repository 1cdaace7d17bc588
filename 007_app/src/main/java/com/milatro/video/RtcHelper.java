/*
 * Builds the WebRTC peer connection factory and an EGL context once per process, then attaches
 * tracks to views for drawing. getInstance must run before the static fields are read:
 * MilatroVideo.createLocalVideoTrack calls it and then reads factory and eglContext right away.
 * Both renderVideo overloads take the EGL context set up there.
 */
package com.milatro.video;

import android.content.Context;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * The peer connection factory and EGL context that all room tracks share, made on first use, and
 * the drawing of a track into a view.
 */
public class RtcHelper {
    public static PeerConnectionFactory factory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;

    private static RtcHelper instance;

    /**
     * Synchronized so that two first callers cannot both initialize the library. Later calls
     * ignore their context and return the same instance.
     */
    public static synchronized RtcHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, because the factory is static and outlives the screen
            // that first asked for it.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(context.getApplicationContext()).createInitializationOptions());
            eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();
            // The encoder and decoder factories get the same eglContext that renderVideo gives
            // each view.
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, false, false))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                    .createPeerConnectionFactory();
            instance = new RtcHelper();
        }
        return instance;
    }

    public void renderVideo(VideoTrack track, SurfaceViewRenderer view, boolean mirror, MilatroVideo.ScalingType scalingType) {
        view.init(eglContext, null);
        view.setMirror(mirror);
        // Maps the enum by constant name, so MilatroVideo.ScalingType must keep WebRTC's names. If
        // they differ, valueOf throws IllegalArgumentException.
        view.setScalingType(RendererCommon.ScalingType.valueOf(scalingType.name()));
        track.addSink(view);
    }

    /**
     * This overload takes no mirror flag. A caller that needs mirroring calls
     * TextureViewRenderer.setMirror itself.
     */
    public void renderVideo(VideoTrack track, TextureViewRenderer view, MilatroVideo.ScalingType scalingType) {
        view.init(eglContext);
        view.setScalingType(scalingType);
        track.addSink(view);
    }
}
