/*
 * Logging helper that tags each message with the calling class, method and line, and sends it to a
 * LogCallback when one is set, or to Android's Log otherwise. Each level has its own static
 * switch, which is checked first, so a disabled level also skips the stack lookup.
 */
package com.lidroid.xutils.util;

import android.text.TextUtils;
import android.util.Log;

public class DebugLog {

    /**
     * Prepended with a colon to every tag whenever it is not empty.
     */
    public static String tagPrefix = "";
    public static boolean debugEnabled = true;
    public static boolean errorEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean verboseEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean traceEnabled = true;

    /**
     * When set, every log call goes to it and nothing is written to Logcat.
     */
    public static LogCallback callback = null;

    private static String callerTag(final StackTraceElement stackTraceElement) {
        String tag;
        final String callerClazzName = stackTraceElement.getClassName();
        tag = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format("%s.%s(L:%d)", tag, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber());
        return TextUtils.isEmpty(tagPrefix) ? tag : tagPrefix + ":" + tag;
    }

    public static void debug(String info) {
        if (!debugEnabled) return;
        StackTraceElement stackTraceElement = StackTraces.caller();
        String tag = callerTag(stackTraceElement);
        if (callback != null) {
            callback.logDebug(tag, info);
        } else {
            Log.d(tag, info);
        }

    }

    public static void error(String info) {
        if (!errorEnabled) return;
        StackTraceElement stackTraceElement = StackTraces.caller();
        String tag = callerTag(stackTraceElement);
        if (callback != null) {
            callback.logError(tag, info);
        } else {
            Log.e(tag, info);
        }
    }

    public static void errorWithThrowable(String info, Throwable e) {
        if (!errorEnabled) return;
        StackTraceElement stackTraceElement = StackTraces.caller();
        String tag = callerTag(stackTraceElement);
        if (callback != null) {
            callback.logErrorWithThrowable(tag, info, e);
        } else {
            Log.e(tag, info, e);
        }
    }

    /**
     * Only the throwable is logged at warn level; this method takes no message argument.
     */
    public static void warn(Throwable e) {
        if (!warnEnabled) return;
        StackTraceElement stackTraceElement = StackTraces.caller();
        String tag = callerTag(stackTraceElement);
        if (callback != null) {
            callback.logWarn(tag, e);
        } else {
            Log.w(tag, e);
        }
    }
}
