package com.drarenor.app.eai.exception;

/**
 * Error reported back in an EAI reply.
 */
public class DWEaiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DWEaiException() {
        super();
    }
}
