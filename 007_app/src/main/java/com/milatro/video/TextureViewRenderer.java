/*
 * Acts as a WebRTC video sink on a TextureView: it hands every frame to an EglRenderer, which
 * draws into the view's surface texture once that texture exists. The surface listener methods tie
 * the renderer's EGL surface to the texture's lifetime and refresh the layout aspect ratio on each
 * size change. init must be called with the shared EGL context before frames can be drawn, and
 * release frees the renderer.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Draws a video track into a TextureView, which, unlike SurfaceViewRenderer, can be moved,
 * scaled and layered like any other view.
 */
public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, VideoSink {
    private final EglRenderer eglRenderer;
    /**
     * Guards init and release so that repeated calls do nothing. After release, init can run
     * again.
     */
    private boolean initialized;
    private MilatroVideo.ScalingType scalingType;

    public TextureViewRenderer(Context context) {
        super(context);
        eglRenderer = new EglRenderer("TextureViewRenderer");
        setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext) {
        if (!initialized) {
            eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
            initialized = true;
        }
    }

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    /** FIT keeps the whole frame; FILL and BALANCED crop it to the view's aspect ratio. */
    public void setScalingType(MilatroVideo.ScalingType scalingType) {
        this.scalingType = scalingType;
        // Before layout, getWidth and getHeight are 0, so the ratio stays 0 until the surface
        // listener reports a real size.
        updateLayoutAspectRatio(getWidth(), getHeight());
    }

    private void updateLayoutAspectRatio(int width, int height) {
        if (scalingType == null) {
            return;
        }
        // A ratio of 0 keeps the frame's own aspect. Otherwise frames are cropped to the view: a
        // 1080x1920 view gives 0.5625. A height of 0 also yields 0, which avoids an infinite
        // ratio.
        eglRenderer.setLayoutAspectRatio(scalingType == MilatroVideo.ScalingType.SCALE_ASPECT_FIT || height == 0
                ? 0f : width / (float) height);
    }

    public void release() {
        if (initialized) {
            eglRenderer.release();
            initialized = false;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        updateLayoutAspectRatio(width, height);
        eglRenderer.createEglSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateLayoutAspectRatio(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        final CountDownLatch completionLatch = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(new Runnable() {
            @Override
            public void run() {
                completionLatch.countDown();
            }
        });
        // Blocks the calling thread until the render thread has let go of the surface. Returning
        // true then lets TextureView release the SurfaceTexture, which must not happen while EGL
        // still draws into it.
        ThreadUtils.awaitUninterruptibly(completionLatch);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
