// Stand-in for SQLCipher for Android: its cursor type, an Android cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
