// Stand-in for the service platform's fuse options.
package com.drarenor.gateway.fuse.execute;

public class DWFuseOption {

    private boolean autoFuseHttpStatusCode = true;

    public static DWFuseOption getDefaultOption() {
        return new DWFuseOption();
    }

    public void setAutoFuseHttpStatusCode(boolean autoFuseHttpStatusCode) {
        this.autoFuseHttpStatusCode = autoFuseHttpStatusCode;
    }

    @Override
    public String toString() {
        return "DWFuseOption{autoFuseHttpStatusCode=" + autoFuseHttpStatusCode + "}";
    }
}
