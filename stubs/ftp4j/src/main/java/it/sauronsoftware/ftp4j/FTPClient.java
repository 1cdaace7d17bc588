package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPHTTPClient;

import it.sauronsoftware.ftp4j.connectors.FTPConnector;

// Stand-in for the ftp4j client API: an FTP client that hands its work to Apache Commons Net.
public class FTPClient {
    public static final int TYPE_BINARY = 2;

    private org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private FTPConnector connector;
    /**
     * Starts as ASCII, where ftp4j starts in its automatic mode, which picks text or binary from
     * the file's extension.
     */
    private int type = FTP.ASCII_FILE_TYPE;
    private boolean passive = true;
    private String host;
    private volatile boolean aborted;

    public void setConnector(FTPConnector connector) {
        this.connector = connector;
    }

    public void setType(int type) {
        // Every type other than TYPE_BINARY becomes ASCII here, ftp4j's automatic one included.
        this.type = type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public String getHost() {
        return host;
    }

    public String[] connect(String host) throws IOException, FTPIllegalReplyException, FTPException {
        return connect(host, FTP.DEFAULT_PORT);
    }

    private String[] connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        if (connector != null && connector.getProxy().type() == java.net.Proxy.Type.HTTP) {
            java.net.InetSocketAddress a = (java.net.InetSocketAddress) connector.getProxy().address();
            ftp = new FTPHTTPClient(a.getHostString(), a.getPort());
        } else if (connector != null)
            ftp.setProxy(connector.getProxy());
        this.host = host;
        ftp.connect(host, port);
        check();
        return ftp.getReplyStrings();
    }

    public void login(String user, String password) throws IOException, FTPIllegalReplyException, FTPException {
        ftp.login(user, password);
        check();
        if (passive)
            ftp.enterLocalPassiveMode();
        ftp.setFileType(type);
        check();
    }

    public long fileSize(String path) throws IOException, FTPIllegalReplyException, FTPException {
        String size = ftp.getSize(path);
        check();
        try {
            return Long.parseLong(size.trim());
        } catch (RuntimeException e) {
            throw new FTPIllegalReplyException("no size in the reply '" + size + "'");
        }
    }

    /** Downloads remotePath into localFile, telling the listener the bytes as they come. */
    public void download(String remotePath, File localFile, FTPDataTransferListener listener)
            throws IOException, FTPIllegalReplyException, FTPException {
        aborted = false;
        if (listener != null)
            listener.started();
        try (InputStream in = ftp.retrieveFileStream(remotePath)) {
            if (in == null) {
                check();
                throw new FTPException(ftp.getReplyCode(), "no data for " + remotePath);
            }
            try (OutputStream out = new FileOutputStream(localFile)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    if (listener != null)
                        listener.transferred(n);
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                if (aborted)
                    listener.aborted();
                else
                    listener.failed();
            }
            throw e;
        }
        if (!ftp.completePendingCommand()) {
            if (listener != null)
                listener.failed();
            check();
        }
        if (listener != null)
            listener.completed();
    }

    /** Stops the running transfer; with sendAbortCommand the server is told too. */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException, FTPIllegalReplyException {
        // Without sendAbortCommand this stub drops the whole control connection, where ftp4j
        // closes only the data connection. An aborted download then fails with the IOException
        // instead of ftp4j's FTPAbortedException.
        aborted = true;
        if (sendAbortCommand)
            ftp.abort();
        else
            ftp.disconnect();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
        if (sendQuitCommand && ftp.isConnected())
            ftp.logout();
        ftp.disconnect();
    }

    private void check() throws FTPException {
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) && !FTPReply.isPositivePreliminary(ftp.getReplyCode()))
            throw new FTPException(ftp.getReplyCode(), ftp.getReplyString() == null ? "" : ftp.getReplyString().trim());
    }
}
