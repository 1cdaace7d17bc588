package com.lidroid.xutils.util;

public class StackTraces {

    /**
     * The frame of the method that called the caller of this method, e.g. for DebugLog.debug the
     * code that logged.
     */
    public static StackTraceElement caller() {
        return Thread.currentThread().getStackTrace()[4];
    }
}
