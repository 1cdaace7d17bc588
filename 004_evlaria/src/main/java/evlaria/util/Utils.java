package evlaria.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.enums.StateNetwork;
import evlaria.models.Task;

import org.json.JSONArray;

import java.util.Locale;
import java.util.Objects;

/**
 * Small helpers shared by the SDK: log-safe strings, URL and text fixes, device lookups.
 */
public final class Utils {
    private static Context appContext;

    private Utils() {
    }

    /** Remembers the application context for the helpers called without one. */
    public static void init(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    @NonNull
    public static String stackTraceToString(@Nullable Throwable throwable) {
        return throwable == null ? "" : Log.getStackTraceString(throwable);
    }

    /** Shows only the first and last characters of a secret, for the log. */
    @NonNull
    public static String getStringHiddenStringValue(@Nullable String value) {
        if (value == null) return "null";
        if (value.length() <= 4) return "****";
        return value.charAt(0) + "****" + value.charAt(value.length() - 1);
    }

    /** The length of a value, for the log, without the value itself. */
    @NonNull
    public static String getStringLengthValue(@Nullable String value) {
        return value == null ? "null" : "length=" + value.length();
    }

    /** Whether a value is given: not null, not empty and not the JSON word null. */
    public static boolean isValidString(@Nullable String value) {
        return !TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value);
    }

    public static boolean isValidUrl(@Nullable String url) {
        return isValidString(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /** Whether the old and new values are the same, for the log, without the values. */
    @NonNull
    public static String getCompareLogString(@Nullable String previous, @Nullable String current) {
        if (Objects.equals(previous, current)) return "unchanged(" + getStringLengthValue(current) + ")";
        return "changed(" + getStringLengthValue(previous) + " -> " + getStringLengthValue(current) + ")";
    }

    @NonNull
    public static String capitalize(@Nullable String text) {
        if (TextUtils.isEmpty(text)) return "";
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** Each word starting with a capital, the rest in small letters. */
    @NonNull
    public static String toTitleCase(@Nullable String text) {
        if (TextUtils.isEmpty(text)) return "";
        StringBuilder sb = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                sb.append(c);
            } else if (startOfWord) {
                sb.append(Character.toTitleCase(c));
                startOfWord = false;
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /** An API URL with its scheme (http when missing) and ending in /api. */
    @NonNull
    public static String getFixedApiUrl(@Nullable String url) {
        if (url == null) return "";
        String fixed = url.trim();
        while (fixed.endsWith("/")) fixed = fixed.substring(0, fixed.length() - 1);
        if (!fixed.startsWith("http://") && !fixed.startsWith("https://")) fixed = "http://" + fixed;
        if (!fixed.endsWith("/api")) fixed = fixed + "/api";
        return fixed;
    }

    /** The task status that a status name of the configuration stands for, or -1. */
    public static int getStatusByKey(@Nullable String key) {
        if (key == null) return -1;
        switch (key.toLowerCase(Locale.US)) {
            case "free":
                return Task.Status.STATUS_FREE;
            case "assigned":
                return Task.Status.STATUS_ASSIGNED;
            case "started":
            case "on_the_way":
                return Task.Status.STATUS_STARTED;
            case "checked_in":
            case "arrived":
                return Task.Status.STATUS_CHECKED_IN;
            case "done":
                return Task.Status.STATUS_DONE;
            case "accepted":
                return Task.Status.STATUS_ACCEPTED;
            case "cancelled":
            case "canceled":
                return Task.Status.STATUS_CANCELED;
            case "rejected":
                return Task.Status.STATUS_REJECTED;
            default:
                return -1;
        }
    }

    @NonNull
    public static String getNetworkStateStr(@Nullable StateNetwork state) {
        return state == null ? "null" : state.name();
    }

    /** Whether the device has a connected network; without a context the application's is used. */
    public static boolean isNetworkConnected(@Nullable Context context) {
        Context ctx = context != null ? context : appContext;
        if (ctx == null) return true;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @NonNull
    public static String getVersionName(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getApplicationUID(@NonNull Context context) {
        return context.getApplicationInfo().uid;
    }

    /** The SHA-1 of the text (UTF-8), in lower-case hex. */
    @NonNull
    public static String sha1(@NonNull String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public static long[] convertJsonArrayToLongArray(@Nullable JSONArray array) {
        if (array == null) return new long[0];
        long[] result = new long[array.length()];
        for (int i = 0; i < array.length(); i++) result[i] = array.optLong(i);
        return result;
    }
}
