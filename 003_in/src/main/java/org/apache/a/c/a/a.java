package org.apache.a.c.a;

/**
 * String builder with chained appends.
 */
public class a {
    private final StringBuilder builder;

    /**
     * @param capacity the initial capacity
     */
    public a(int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    /**
     * Appends the string form of the object; null appends nothing.
     *
     * @param object the object to append
     * @return this builder
     */
    public a a(Object object) {
        if (object != null) {
            builder.append(object);
        }
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
