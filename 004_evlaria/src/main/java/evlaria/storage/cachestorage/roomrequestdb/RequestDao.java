/*
 * Room access to the WrappedRequest table: insert replacing a row with the same key, delete, wipe
 * all, and read all ordered oldest first by creationTimeStamp.
 */
package evlaria.storage.cachestorage.roomrequestdb;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import evlaria.connection.http.models.WrappedRequest;

import java.util.List;

@Dao
public interface RequestDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(WrappedRequest request);

    @Delete
    void delete(WrappedRequest request);

    @Query("DELETE FROM WrappedRequest")
    void clearAll();

    @Query("SELECT * FROM WrappedRequest ORDER BY creationTimeStamp")
    List<WrappedRequest> getAll();

}
