// Stand-in for the service platform's fuse error: the call was refused by the rate limit.
package com.drarenor.gateway.fuse.exception;

public class DWOverLimitException extends Exception {

    public DWOverLimitException(String message) {
        super(message);
    }
}
