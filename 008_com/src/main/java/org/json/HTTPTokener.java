package org.json;

/**
 * The HTTPTokener extends the JSONTokener to provide additional methods
 * for the parsing of HTTP headers.
 */
public class HTTPTokener extends JSONTokener {
    /**
     * Construct an HTTPTokener from a string.
     * @param string A source string.
     */
    public HTTPTokener(final String string) {
        super(string);
    }

    /**
     * Get the next token or string. This is used in parsing HTTP headers.
     * @throws JSONException
     * @return A String.
     */
    public final String nextToken() throws JSONException {
        final StringBuffer sb = new StringBuffer();
        char c;
        // Leading whitespace is skipped. A quoted token is read up to the matching quote, keeping
        // any whitespace inside it.
        do {
            c = next();
        } while (Character.isWhitespace(c));
        if (c == '"' || c == '\'') {
            final char q = c;
            while (true) {
                c = next();
                // A control character, including the 0 returned at end of input, before the
                // closing quote means the string was never terminated.
                if (c < ' ') {
                    throw syntaxError("Unterminated string.");
                }
                if (c == q) {
                    return sb.toString();
                }
                sb.append(c);
            }
        }
        for (;;) {
            // An unquoted token ends at whitespace or at end of input, where next() returns 0. An
            // empty input therefore yields "".
            if (c == 0 || Character.isWhitespace(c)) {
                return sb.toString();
            }
            sb.append(c);
            c = next();
        }
    }
}
