// Stand-in for the ftp4j client API: the server's reply could not be understood.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTPIllegalReplyException(String message) {
        super(message);
    }
}
