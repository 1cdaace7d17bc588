// Stand-in for the service platform's fuse error: the remote server answered with an error status.
package com.drarenor.gateway.fuse.exception;

public class DWServerErrorException extends Exception {

    private final int responseStatusCode;
    private final String responseBody;

    public DWServerErrorException(int responseStatusCode, String responseBody) {
        super("server error, http status " + responseStatusCode + ": " + responseBody);
        this.responseStatusCode = responseStatusCode;
        this.responseBody = responseBody;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
