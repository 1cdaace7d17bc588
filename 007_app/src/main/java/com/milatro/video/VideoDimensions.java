package com.milatro.video;

/**
 * Capture size of a video track, in pixels.
 */
public class VideoDimensions {
    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
