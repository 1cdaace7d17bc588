package com.milatro.exception;

/**
 * Thrown when an SDK method is called without the client it needs.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
