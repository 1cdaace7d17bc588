// Stand-in for xUtils 2: the WHERE part of a query, its values bound as arguments (short name).
package com.lidroid.xutils.b.c;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class l {
    final StringBuilder sql = new StringBuilder();
    final List<String> args = new ArrayList<>();

    public static l a(String column, String op, Object value) {
        return new l().b(column, op, value);
    }

    /** Adds a condition joined with AND. */
    public l b(String column, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        sql.append('"').append(column).append("\" ").append(op).append(" ?");
        args.add(sqlValue(value));
        return this;
    }

    l b(l where) {
        if (where.sql.length() > 0) {
            if (sql.length() > 0) {
                sql.append(" AND ");
            }
            sql.append('(').append(where.sql).append(')');
            args.addAll(where.args);
        }
        return this;
    }

    /** How a value is stored: dates as epoch milliseconds, booleans as 1 or 0. */
    public static String sqlValue(Object value) {
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }

    public String getSql() {
        return sql.toString();
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
