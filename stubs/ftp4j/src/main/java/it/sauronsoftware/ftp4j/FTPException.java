// Stand-in for the ftp4j client API: the server refused a command.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public FTPException(int code, String message) {
        super(code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
