package org.json;

import java.util.Iterator;

public class CookieList {
    /**
     * This method parses a Cookie list into a JSONObject. A cookie list is a
     * sequence of name/value pairs. The names are separated from the values
     * by '='. The pairs are separated by ';'. The parsing stops when the
     * tokener has no more input.
     * @param string A cookie list string.
     * @return A JSONObject
     * @throws JSONException
     */
    public static final JSONObject toJSONObject(final String string)
            throws JSONException {
        // Each pass reads a name up to '=', skips the '=', reads the value up to ';', and then
        // skips one character. For example "a=1;b=2" gives {a:"1", b:"2"}. A pair without '='
        // makes next('=') throw.
        final JSONObject result = new JSONObject();
        final JSONTokener x = new JSONTokener(string);
        while (x.more()) {
            final String name = Cookie.unescape(x.nextTo('='));
            x.next('=');
            result.put(name, Cookie.unescape(x.nextTo(';')));
            x.next();
        }
        return result;
    }

    /**
     * Convert a JSONObject into a cookie list. A cookie list is a
     * sequence of name/value pairs. The names are separated from the values
     * by '='. The pairs are separated by ';'.
     * @param object A JSONObject
     * @return A cookie list
     * @throws JSONException
     */
    public static final String toString(final JSONObject object) throws JSONException {
        // Entries whose value is null are left out entirely. The flag places ';' only between the
        // pairs actually written, so the result has no leading or trailing separator.
        boolean appended = false;
        final StringBuffer sb = new StringBuffer();
        for (Iterator i = object.keys(); i.hasNext();) {
            final String key = i.next().toString();
            if (!object.isNull(key)) {
                if (appended) {
                    sb.append(';');
                }
                sb.append(Cookie.escape(key)).append("=")
                        .append(Cookie.escape(object.getString(key)));
                appended = true;
            }
        }
        return sb.toString();
    }
}
