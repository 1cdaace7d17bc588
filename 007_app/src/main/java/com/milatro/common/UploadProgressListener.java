package com.milatro.common;

import com.milatro.listener.StatusListener;

/**
 * Turns the bytes written by a ProgressMultipartEntity into a percentage of the upload and reports
 * it to the message's status listener.
 */
public class UploadProgressListener {
    private final FileUploadTask task;
    private final StatusListener listener;

    public UploadProgressListener(FileUploadTask task, StatusListener listener) {
        this.task = task;
        this.listener = listener;
    }

    public void transferred(long bytes) {
        if (listener != null && task.contentLength > 0) {
            listener.onProgress((int) Math.min(100, bytes * 100 / task.contentLength));
        }
    }
}
