/*
 * Room database with the single WrappedRequest table at schema version 1, storing params and
 * headers as text through the JSON and map converters.
 */
package evlaria.storage.cachestorage.roomrequestdb;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.storage.cachestorage.roomrequestdb.converters.RoomJsonElementConverter;
import evlaria.storage.cachestorage.roomrequestdb.converters.RoomMapConverter;

@Database(entities = WrappedRequest.class, version = 1)
@TypeConverters({RoomJsonElementConverter.class, RoomMapConverter.class})
public abstract class RequestDataBase extends RoomDatabase {
    // Room supplies the implementation that returns the DAO.
    public abstract RequestDao requestDao();
}
