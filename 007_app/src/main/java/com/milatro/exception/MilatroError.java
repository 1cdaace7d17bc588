package com.milatro.exception;

/**
 * An error reported to a listener: the server's result code (or a negative local code) and its
 * message.
 */
public class MilatroError {
    private final int code;
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MilatroError{" + code + ", " + message + "}";
    }
}
