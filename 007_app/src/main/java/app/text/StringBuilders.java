/*
 * Creates a new StringBuilder that already holds the given text.
 */
package app.text;

public final class StringBuilders {
    /**
     * A null argument appends the four characters "null", as StringBuilder.append does.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }
}
