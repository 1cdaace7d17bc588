// Stand-in for xUtils 2 DbUtils (short name): stores annotated entity classes in an Android SQLite
// database, one table per class, one column per field.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.b.c.h;
import com.lidroid.xutils.b.c.l;
import com.lidroid.xutils.c.b;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class a_2 {
    private static final String TAG = "DbUtils";

    private final SQLiteDatabase db;
    private boolean debug;
    private boolean allowTransaction;

    private a_2(SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens (or creates) the named database of the app. */
    public static a_2 a(Context context, String dbName) {
        return new a_2(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /** Logs each statement when on. */
    public a_2 a(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** Runs each write in a transaction when on. */
    public a_2 b(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    /** Creates the entity's table unless it exists. */
    public void c(Class<?> type) throws b {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table(type)).append("\" (");
        Field id = idField(type);
        for (Field f : fields(type)) {
            sql.append('"').append(column(f)).append("\" ").append(sqlType(f.getType()));
            if (f.equals(id)) {
                sql.append(autoId(f) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            } else if (f.isAnnotationPresent(com.lidroid.xutils.b.a.g.class)) {
                sql.append(" NOT NULL");
            }
            sql.append(", ");
        }
        sql.setLength(sql.length() - 2);
        exec(sql.append(')').toString(), new Object[0]);
    }

    /** Inserts the entity; a numbered key is read back into it. */
    public void b(Object entity) throws b {
        write(entity, false);
    }

    /** Inserts the entity, or replaces the row with the same key. */
    public void a(Object entity) throws b {
        write(entity, true);
    }

    /** Writes the named columns of the entity's row, found by its key. */
    public void a(Object entity, String... columns) throws b {
        Class<?> type = entity.getClass();
        Field id = idField(type);
        ContentValues values = new ContentValues();
        for (Field f : fields(type)) {
            for (String c : columns) {
                if (c.equals(column(f))) {
                    put(values, column(f), get(f, entity));
                }
            }
        }
        String where = "\"" + column(id) + "\" = ?";
        String[] args = {l.sqlValue(get(id, entity))};
        begin();
        try {
            log("UPDATE " + table(type) + " SET " + values.keySet() + " WHERE " + where);
            db.update("\"" + table(type) + "\"", values, where, args);
            commit();
        } catch (RuntimeException e) {
            throw new b("update failed", e);
        } finally {
            end();
        }
    }

    /** Deletes the rows that match. */
    public void a(Class<?> type, l where) throws b {
        begin();
        try {
            log("DELETE FROM " + table(type) + " WHERE " + where.getSql());
            db.delete("\"" + table(type) + "\"", where.getSql(), where.getArgs());
            commit();
        } catch (RuntimeException e) {
            throw new b("delete failed", e);
        } finally {
            end();
        }
    }

    /** The number of rows, or 0 when the table does not exist yet. */
    public long b(Class<?> type) throws b {
        if (!tableExists(type)) {
            return 0;
        }
        try (Cursor c = query("SELECT COUNT(*) FROM \"" + table(type) + "\"", new String[0])) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** The newest row (highest key), or null. */
    public <T> T a(Class<T> type) throws b {
        if (!tableExists(type)) {
            return null;
        }
        List<T> rows = select(type, "ORDER BY \"" + column(idField(type)) + "\" DESC LIMIT 1", new String[0]);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first row that matches, or null. */
    @SuppressWarnings("unchecked")
    public <T> T a(h query) throws b {
        List<Object> rows = b(query);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    /** Every row that matches, in key order; empty when the table does not exist yet. */
    @SuppressWarnings("unchecked")
    public <T> List<T> b(h query) throws b {
        Class<T> type = (Class<T>) query.getEntityType();
        if (!tableExists(type)) {
            return new ArrayList<>();
        }
        String where = query.getWhere().getSql();
        return select(type, where.isEmpty() ? "" : "WHERE " + where, query.getWhere().getArgs());
    }

    private void write(Object entity, boolean replace) throws b {
        Class<?> type = entity.getClass();
        c(type);
        Field id = idField(type);
        ContentValues values = new ContentValues();
        for (Field f : fields(type)) {
            Object v = get(f, entity);
            if (f.equals(id) && autoId(f) && ((Number) v).longValue() == 0) {
                continue;
            }
            put(values, column(f), v);
        }
        begin();
        try {
            log((replace ? "REPLACE INTO " : "INSERT INTO ") + table(type) + " " + values.keySet());
            long rowId = replace
                    ? db.insertWithOnConflict("\"" + table(type) + "\"", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    : db.insertOrThrow("\"" + table(type) + "\"", null, values);
            if (id != null && autoId(id)) {
                set(id, entity, rowId);
            }
            commit();
        } catch (RuntimeException e) {
            throw new b("insert failed", e);
        } finally {
            end();
        }
    }

    private <T> List<T> select(Class<T> type, String tail, String[] args) throws b {
        List<T> rows = new ArrayList<>();
        try (Cursor c = query("SELECT * FROM \"" + table(type) + "\" " + tail, args)) {
            while (c.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                for (Field f : fields(type)) {
                    int i = c.getColumnIndex(column(f));
                    if (i >= 0 && !c.isNull(i)) {
                        set(f, row, c.getType(i) == Cursor.FIELD_TYPE_STRING ? c.getString(i) : (Object) c.getDouble(i));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new b("cannot create " + type.getName(), e);
        }
        return rows;
    }

    private Cursor query(String sql, String[] args) throws b {
        log(sql);
        try {
            return db.rawQuery(sql, args);
        } catch (RuntimeException e) {
            throw new b("query failed: " + sql, e);
        }
    }

    private void exec(String sql, Object[] args) throws b {
        log(sql);
        try {
            db.execSQL(sql, args);
        } catch (RuntimeException e) {
            throw new b("statement failed: " + sql, e);
        }
    }

    private boolean tableExists(Class<?> type) throws b {
        try (Cursor c = query("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] {table(type)})) {
            return c.moveToFirst();
        }
    }

    private void begin() {
        if (allowTransaction) {
            db.beginTransaction();
        }
    }

    private void commit() {
        if (allowTransaction) {
            db.setTransactionSuccessful();
        }
    }

    private void end() {
        if (allowTransaction) {
            db.endTransaction();
        }
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String table(Class<?> type) {
        Table t = type.getAnnotation(Table.class);
        return t != null ? t.name() : type.getName().replace('.', '_');
    }

    private static String column(Field f) {
        Column c = f.getAnnotation(Column.class);
        return c != null ? c.column() : f.getName();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Only the class's own fields count here, so inherited fields are neither stored nor read,
        // unlike xUtils, which also maps the fields of superclasses.
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    /** The field marked as key, else one named id or _id. */
    private static Field idField(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
        }
        for (Field f : fields(type)) {
            if (f.getName().equals("id") || f.getName().equals("_id")) {
                return f;
            }
        }
        return null;
    }

    private static boolean autoId(Field f) {
        return f.getType() == int.class || f.getType() == long.class;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        return t == float.class || t == double.class ? "REAL" : "INTEGER";
    }

    private static Object get(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String column, Object v) {
        if (v == null) {
            values.putNull(column);
        } else if (v instanceof Number && !(v instanceof Float || v instanceof Double)) {
            values.put(column, ((Number) v).longValue());
        } else if (v instanceof Number) {
            values.put(column, ((Number) v).doubleValue());
        } else if (v instanceof String) {
            values.put(column, (String) v);
        } else {
            values.put(column, Long.valueOf(l.sqlValue(v)));
        }
    }

    /** Sets a field from a stored value (text, or a number for every other type). */
    private static void set(Field f, Object entity, Object stored) {
        Class<?> t = f.getType();
        Object v;
        if (t == String.class) {
            v = stored instanceof Double ? numberText((Double) stored) : stored;
        } else {
            double d = stored instanceof Double ? (Double) stored : Double.parseDouble(stored.toString());
            if (t == int.class || t == Integer.class) {
                v = (int) d;
            } else if (t == long.class || t == Long.class) {
                v = (long) d;
            } else if (t == boolean.class || t == Boolean.class) {
                v = d != 0;
            } else if (t == float.class || t == Float.class) {
                v = (float) d;
            } else if (t == double.class || t == Double.class) {
                v = d;
            } else if (t == Date.class) {
                v = new Date((long) d);
            } else {
                // Fields of other types, such as short, byte, char or byte[], are left unset here
                // and are declared INTEGER by sqlType, whereas xUtils has its own converters for
                // them.
                return;
            }
        }
        try {
            f.set(entity, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String numberText(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
