package org.apache.a.b.a;

import java.io.Writer;

/**
 * Writer that collects what is written into a StringBuilder.
 */
public class a extends Writer {
    private final StringBuilder builder;

    /**
     * @param capacity the initial capacity of the underlying builder
     */
    public a(int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    @Override
    public void write(char[] chars, int offset, int length) {
        builder.append(chars, offset, length);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
