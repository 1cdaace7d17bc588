/*
 * Interface that, once assigned to DebugLog.callback, receives its debug, error and warn output
 * instead of Logcat.
 */
package com.lidroid.xutils.util;

/**
 * 日志回调
 */
public interface LogCallback {
    public void logDebug(String tag, String msg);
    public void logError(String tag, String msg);
    public void logErrorWithThrowable(String tag, String msg, Throwable e);
    public void logWarn(String tag, Throwable e);
}
