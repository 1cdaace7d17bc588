/*
 * Wraps an HTTP entity so that its content is read through a stream transformation supplied by a
 * subclass. getContent takes the wrapped entity's stream and passes it to transformStream. A
 * streaming entity's transformed stream is built once and cached in content. A repeatable entity
 * gets a fresh transformed stream on each call. writeTo copies whatever getContent returns to the
 * output and closes it afterwards.
 */
package app.http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.util.Args;

public abstract class TransformingHttpEntity extends HttpEntityWrapper {

    public TransformingHttpEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    /**
     * Receives the wrapped entity's raw stream; if this throws IOException, getContent closes that
     * raw stream before rethrowing.
     */
    public abstract InputStream transformStream(final InputStream instream) throws IOException;

    /**
     * Cache used only when the wrapped entity is streaming; it stays null for repeatable entities.
     */
    public InputStream content;

    @Override
    public InputStream getContent() throws IOException {
        if (wrappedEntity.isStreaming()) {
            if (content == null) {
                InputStream instream = wrappedEntity.getContent();
                try {
                    content = transformStream(instream);
                } catch (IOException ex) {
                    instream.close();
                    throw ex;
                }
            }
            return content;
        }
        InputStream instream = wrappedEntity.getContent();
        try {
            return transformStream(instream);
        } catch (IOException ex) {
            instream.close();
            throw ex;
        }
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        Args.notNull(outstream, "Output stream");

        InputStream instream = null;
        try {
            instream = getContent();
            byte[] buffer = new byte[2048];
            int l;
            while ((l = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, l);
            }
        } finally {
            // Null here means getContent threw, so there is nothing to close.
            if (instream != null) {
                instream.close();
            }
        }
    }
}
