// Stand-in for the service platform's fuse result holder.
package com.drarenor.gateway.fuse.execute;

public class DWFuseReturnResponse<T> {

    private final T response;

    public DWFuseReturnResponse(T response) {
        this.response = response;
    }

    public T getResponse() {
        return response;
    }
}
