// Stand-in for the service platform's fuse error: the circuit is open.
package com.drarenor.gateway.fuse.exception;

public class DWBrokenCircuitException extends Exception {

    public DWBrokenCircuitException(String message) {
        super(message);
    }
}
