/*
 * Implements RequestDao directly against a RoomDatabase. The constructor builds three reusable
 * statements once: an INSERT OR REPLACE adapter, a delete-by-id adapter and a shared delete-all
 * statement. Each write checks it is not inside a suspending transaction, opens a transaction and
 * runs its statement. It ends the transaction in finally, committing only if
 * setTransactionSuccessful was reached. getAll runs its query directly, maps each cursor row onto
 * a new WrappedRequest through its setters, and turns params and headers back from text with the
 * same two converters used when binding.
 */
package evlaria.storage.cachestorage.roomrequestdb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.storage.cachestorage.roomrequestdb.converters.RoomJsonElementConverter;
import evlaria.storage.cachestorage.roomrequestdb.converters.RoomMapConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RequestDao_Impl implements RequestDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<WrappedRequest> __insertionAdapterOfWrappedRequest;

  public final EntityDeletionOrUpdateAdapter<WrappedRequest> __deletionAdapterOfWrappedRequest;

  public final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Params and headers are stored as text; these convert them on write and back on read, so both
  // directions must agree on the format.
  public final RoomJsonElementConverter __roomJsonElementConverter = new RoomJsonElementConverter();

  public final RoomMapConverter __roomMapConverter = new RoomMapConverter();

  public RequestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWrappedRequest = new EntityInsertionAdapter<WrappedRequest>(__db) {
      @Override
      public String createQuery() {
        // The order of the ten column names fixes the 1-based bind positions used in bind below,
        // from urlPath at 1 to id at 10; reordering one side without the other writes values into
        // the wrong columns.
        return "INSERT OR REPLACE INTO `WrappedRequest` (`urlPath`,`method`,`params`,`headers`,`creationTimeStamp`,`isRetry`,`retryCount`,`allowRetry`,`showLogs`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WrappedRequest value) {
        // Nullable strings are bound as SQL NULL instead of being passed to bindString.
        if (value.getUrlPath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUrlPath());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMethod());
        }
        final String _tmp = __roomJsonElementConverter.jsonElementToString(value.getParams());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = __roomMapConverter.mapToString(value.getHeaders());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.getCreationTimeStamp());
        // Booleans are stored as the integers 1 or 0; getAll turns any nonzero value back into
        // true.
        final int _tmp_2 = value.isRetry() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        stmt.bindLong(7, value.getRetryCount());
        final int _tmp_3 = value.isAllowRetry() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4 = value.isShowLogs() ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getId());
        }
      }
    };
    this.__deletionAdapterOfWrappedRequest = new EntityDeletionOrUpdateAdapter<WrappedRequest>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so a delete removes the stored row sharing the request's
        // id whatever its other fields hold.
        return "DELETE FROM `WrappedRequest` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WrappedRequest value) {
        // A null id binds NULL, and in SQL id = NULL is never true, so such a delete removes no
        // row.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // One compiled statement, acquired and released around each clearAll rather than prepared on
    // every call.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WrappedRequest";
        return _query;
      }
    };
  }

  @Override
  public long insert(final WrappedRequest request) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite rowid of the written row; RequestCacheDB ignores it.
      final long _result = __insertionAdapterOfWrappedRequest.insertAndReturnId(request);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If the insert throws, setTransactionSuccessful is skipped, and ending the transaction
      // rolls it back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final WrappedRequest request) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the request's id and executes the delete.
      __deletionAdapterOfWrappedRequest.handle(request);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after the transaction ends, so the next clearAll can reuse the statement.
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public List<WrappedRequest> getAll() {
    final String _sql = "SELECT * FROM WrappedRequest ORDER BY creationTimeStamp";
    // Zero bind arguments, since the query has no placeholders; the query object is released in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws if its column is missing; RequestCacheDB's load path catches this and
      // clears the table.
      final int _cursorIndexOfUrlPath = CursorUtil.getColumnIndexOrThrow(_cursor, "urlPath");
      final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
      final int _cursorIndexOfCreationTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "creationTimeStamp");
      final int _cursorIndexOfIsRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "isRetry");
      final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
      final int _cursorIndexOfAllowRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "allowRetry");
      final int _cursorIndexOfShowLogs = CursorUtil.getColumnIndexOrThrow(_cursor, "showLogs");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // Sized to the row count so the list does not regrow while filling.
      final List<WrappedRequest> _result = new ArrayList<WrappedRequest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WrappedRequest _item;
        _item = new WrappedRequest();
        final String _tmpUrlPath;
        if (_cursor.isNull(_cursorIndexOfUrlPath)) {
          _tmpUrlPath = null;
        } else {
          _tmpUrlPath = _cursor.getString(_cursorIndexOfUrlPath);
        }
        _item.setUrlPath(_tmpUrlPath);
        final String _tmpMethod;
        if (_cursor.isNull(_cursorIndexOfMethod)) {
          _tmpMethod = null;
        } else {
          _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
        }
        _item.setMethod(_tmpMethod);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfParams)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfParams);
        }
        // A NULL column reaches the converter as null; what it returns for null is the params the
        // request gets back.
        _item.setParams(__roomJsonElementConverter.stringToJsonElement(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHeaders)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfHeaders);
        }
        _item.setHeaders(__roomMapConverter.stringToMap(_tmp_1));
        final long _tmpCreationTimeStamp;
        // Timestamp, retry count and the three flags are read straight into primitives with no
        // null check.
        _tmpCreationTimeStamp = _cursor.getLong(_cursorIndexOfCreationTimeStamp);
        _item.setCreationTimeStamp(_tmpCreationTimeStamp);
        final boolean _tmpIsRetry;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsRetry);
        _tmpIsRetry = _tmp_2 != 0;
        _item.setRetry(_tmpIsRetry);
        final int _tmpRetryCount;
        _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        _item.setRetryCount(_tmpRetryCount);
        final boolean _tmpAllowRetry;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAllowRetry);
        _tmpAllowRetry = _tmp_3 != 0;
        _item.setAllowRetry(_tmpAllowRetry);
        final boolean _tmpShowLogs;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfShowLogs);
        _tmpShowLogs = _tmp_4 != 0;
        _item.setShowLogs(_tmpShowLogs);
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing in finally holds even when mapping a row throws partway through.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that no type converters are required beyond the two this class creates itself.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
