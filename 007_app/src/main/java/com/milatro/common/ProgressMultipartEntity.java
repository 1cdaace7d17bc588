/*
 * Wraps the stream a multipart body is written to, so that each write adds its byte count to a
 * running total and hands that total to an UploadProgressListener.
 */
package com.milatro.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that tells its listener how many bytes have been written so far.
 */
public class ProgressMultipartEntity extends MultipartEntity {
    private final UploadProgressListener listener;

    public ProgressMultipartEntity(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // Total bytes written so far in this writeTo call; it starts at zero for each call.
            private long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the array straight to the wrapped stream, so progress is reported once
                // per chunk; FilterOutputStream's default would pass it byte by byte through
                // write(int).
                out.write(b, off, len);
                written += len;
                listener.transferred(written);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.transferred(++written);
            }
        });
    }
}
