// Stand-in for xUtils 2: a query on one entity table (short name).
package com.lidroid.xutils.b.c;

public class h {
    private final Class<?> entityType;
    private final l where = new l();

    private h(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static h a(Class<?> entityType) {
        return new h(entityType);
    }

    public h a(String column, String op, Object value) {
        where.b(column, op, value);
        return this;
    }

    /** Adds a condition joined with AND. */
    public h b(String column, String op, Object value) {
        where.b(column, op, value);
        return this;
    }

    public h a(l condition) {
        where.b(condition);
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public l getWhere() {
        return where;
    }
}
