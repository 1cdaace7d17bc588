/*
 * A Room entity for one stored log line. The text and its creation time are set once by the
 * constructor. The id starts at 0 and is filled in after the row is inserted.
 */
package evlaria.logging.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One persistent log line with the time it was written.
 */
@Entity(tableName = "logs")
public class LogBringg {
    /**
     * autoGenerate lets the database assign the id when it is 0 on insert. setId then records the
     * row id that was given.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    @ColumnInfo(name = "time_created")
    private final long timeCreated;

    @NonNull
    @ColumnInfo(name = "log")
    private final String log;

    public LogBringg(long timeCreated, @NonNull String log) {
        this.timeCreated = timeCreated;
        this.log = log;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    @NonNull
    public String getLog() {
        return log;
    }
}
