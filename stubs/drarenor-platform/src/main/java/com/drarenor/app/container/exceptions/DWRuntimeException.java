// Stand-in for the service platform's unchecked exception.
package com.drarenor.app.container.exceptions;

public class DWRuntimeException extends RuntimeException {

    public DWRuntimeException(String message) {
        super(message);
    }

    public DWRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
