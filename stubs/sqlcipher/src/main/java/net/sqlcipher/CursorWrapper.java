// Stand-in for SQLCipher for Android: wraps a cursor of the host SQLite as SQLCipher's cursor type.
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
