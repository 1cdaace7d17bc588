/*
 * Opens and versions the app's SQLite database through SQLCipher's open helper, and holds the
 * table layouts and the column-name arrays used with them. A database with no stored version goes
 * through onCreate, which runs createTables and then sets the migration handler's flag. An
 * existing database below the requested version goes through onUpgrade, which applies, in
 * ascending order, each numbered step above the stored version. Any RuntimeException during those
 * steps ends in dropAllTables followed by createTables, so a failed upgrade costs the stored rows
 * but leaves the current schema. dropColumn and hasColumn serve the later steps, where a column
 * must be removed by rebuilding the table or may already exist.
 */
package evlaria.storage.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import evlaria.location.wifi.db.WifiScanDBInfo;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.util.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Subclass of SQLCipher's SQLiteOpenHelper. On open, the helper compares the version stored in the
 * file with the one given to the constructor, and from that decides whether onCreate or onUpgrade
 * runs.
 */
public class LocalDB extends SQLiteOpenHelper {

    /**
     * File name handed to the helper; the database file is created under this name in the app's
     * database directory.
     */
    public static final String DB_NAME = "bringg_db";
    /**
     * Column-name constants. Each matches the spelling in the CREATE TABLE text below, so renaming
     * a column means changing both places.
     */
    public static final String COL_PHONE = "phone";
    public static final String COL_EMAIL = "email";
    public static final String COL_TASK_INVENTORY_ID = "task_inventory_id";
    /**
     * Holds ended_at, not end_time; Tasks, wayPoints and Shifts all use the ended_at column name.
     */
    public static final String COL_END_TIME = "ended_at";
    public static final String COL_FORM_GROUP_UUID = "form_group_uuid";
    public static final String COL_THUMBNAIL_URL = "thumbnail_url";
    public static final String COL_MEDIUM_URL = "medium_url";
    /**
     * Matches the uuid column of Deposits and is used in DEPOSIT_COLUMNS.
     */
    public static final String COL_UUID = "uuid";


    public static final String COL_AUTHOR = "author";
    public static final String COL_CREATED_AT = "created_at";
    /**
     * Used both by the step 119 ALTER and by MESSAGE_COLUMNS, so upgraded and newly created
     * Messages tables share this column name.
     */
    public static final String READ_AT = "read_at";
    public static final String COL_MESSAGE = "message";
    public static final String COL_TYPE = "type";
    public static final String COL_URL = "url";
    public static final String COL_MANUAL = "manual";

    public static final String COL_ALLOW_SEND_SMS = "allow_send_sms";
    public static final String COL_QUESTION_ID = "question_id";
    public static final String COL_ACTION_ID = "action_id";
    /**
     * json_text is the single data column of Task_Json, Waypoint_Json and Inventory_Json.
     */
    public static final String COL_JSON_STRING = "json_text";

    /**
     * Keeps a migrated flag outside this database. onCreate reads it to tell a first install from
     * a database whose tables had been made once before, and sets it once creation is done.
     */
    @NonNull
    public final DBMigrationHandler migrationHandler;

    /**
     * Passing null as the cursor factory makes the library use its default cursors. dbVersion is
     * the number the helper compares with the stored version.
     */
    public LocalDB(@NonNull Context context, int dbVersion, @NonNull DBMigrationHandler migrationHandler) {
        super(context, DB_NAME, null, dbVersion);
        this.migrationHandler = migrationHandler;
    }

    /**
     * Returns 123, which is also the threshold of the highest step in onUpgrade; a database stored
     * at 123 or above runs none of the steps.
     */
    public static int getVersion() {
        return 123;
    }

    /**
     * Runs when the helper finds no stored version. Tables are created every time; the flag only
     * changes what is logged, because the CREATE statements written out in createTables use IF NOT
     * EXISTS and leave existing tables alone.
     */
    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        BringgLog.info(LogTag.DATA_BASE, "db create started");
        boolean isAlreadyMigrated = migrationHandler.migrated();
        // hasTables is queried only when the flag is set; on a first install it is skipped and
        // reported as false.
        boolean hasTables = isAlreadyMigrated && hasTables(db);

        // The flag is set but no Runs table exists, so a database that was once created has lost
        // its tables. They are rebuilt below, just as for a new install.
        if (isAlreadyMigrated && !hasTables) {
            BringgLog.error(LocalDB.class.getSimpleName(), "migrated was marked true but tables doesn't exist, this should not happen, but we will re-create them now");
        }
        BringgLog.info(LogTag.DATA_BASE, "db created, was already migrated=" + isAlreadyMigrated + ", tables existed=" + hasTables);
        createTables(db);
        // Set only after createTables returns, so an exception during creation leaves the flag as
        // it was.
        migrationHandler.markAsMigrated();
    }

    /**
     * Applies every step whose threshold is above oldVersion, from top to bottom. For example, a
     * database at 95 runs the blocks for 96, 97, 98 and so on up to 123. No block tests 90, 99,
     * 106, 108 or 114 to 116, so a database stored at one of those starts at the next block.
     * newVersion is only logged. Steps must stay in ascending order, since later ones alter tables
     * and columns that earlier ones add.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        BringgLog.info(LogTag.DATA_BASE, "db migration started, oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        try {
            // Below 80 nothing is migrated. The schema is dropped and rebuilt at the current
            // layout, and the return skips every later step because the new tables already have
            // all their columns.
            if (oldVersion < 80) {
                dropAllTables(db);
                createTables(db);
                return;
            }

            if (oldVersion < 81) {
                // is_browser_opened is not in the wayPoints layout that step 118 rebuilds, so a
                // database that runs both steps ends up without this column.
                db.execSQL("ALTER TABLE wayPoints ADD COLUMN is_browser_opened INTEGER");
            }

            if (oldVersion < 82) {
                // Uses the same layout as the Breaks table in createTables, and IF NOT EXISTS
                // leaves an existing Breaks table untouched.
                db.execSQL("CREATE TABLE IF NOT EXISTS Breaks(id INTEGER PRIMARY KEY,run_id INTEGER,priority INTEGER," +
                        "estimated_start_time TEXT,estimated_end_time TEXT,actual_start_time TEXT,actual_end_time TEXT," +
                        "start_lat REAL,start_lng REAL,end_lat REAL,end_lng REAL)");
            }

            if (oldVersion < 83) {
                // Tags is not part of createTables; dropAllTables also lists it, so any leftover
                // copy is removed there too.
                db.execSQL("DROP TABLE IF EXISTS Tags");
            }

            if (oldVersion < 84) {
                db.execSQL("ALTER TABLE Tasks ADD COLUMN group_uuid TEXT");
            }

            if (oldVersion < 85) {
                db.execSQL("ALTER TABLE wayPoints ADD COLUMN no_earlier_than TEXT");
                db.execSQL("ALTER TABLE wayPoints ADD COLUMN no_later_than TEXT");
            }

            if (oldVersion < 86) {
                db.execSQL("ALTER TABLE wayPoints ADD COLUMN email TEXT");
            }

            if (oldVersion < 87) {
                db.execSQL("ALTER TABLE Tasks ADD COLUMN task_configuration_id INTEGER");
            }

            if (oldVersion < 88) {
                db.execSQL("CREATE TABLE IF NOT EXISTS DoneQuestions(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "waypoint_id INTEGER,question_id INTEGER,task_inventory_id INTEGER DEFAULT NULL)");
            }

            if (oldVersion < 89) {
                db.execSQL("ALTER TABLE Tasks ADD COLUMN linked_task_id INTEGER");
            }

            // Repeats step 89's column. For a database below 89, step 89 has already added it, so
            // this ALTER fails on the duplicate column; the inner catch logs and swallows that
            // error, so the outer catch does not rebuild the database. A database at 89 or 90
            // skipped step 89 and gets the column here.
            if (oldVersion < 91) {
                try {
                    db.execSQL("ALTER TABLE Tasks ADD COLUMN linked_task_id INTEGER");
                } catch (Throwable throwable) {
                    // getMessage may be null or empty; in that case a fixed text is logged
                    // instead.
                    String error = TextUtils.isEmpty(throwable.getMessage()) ? "error:onUpgrade v91 COL_LINKED_TASK_ID " : throwable.getMessage();
                    Log.e(LocalDB.class.getSimpleName(), error);
                }
            }

            if (oldVersion < 92) {
                db.execSQL("ALTER TABLE Tasks ADD COLUMN last_assigned_time TEXT");
            }

            if (oldVersion < 93) {
                // The Notes columns added from step 93 to step 100 match the Notes layout in
                // createTables, in the same order, so upgraded and new Notes tables carry the same
                // columns.
                db.execSQL("ALTER TABLE Notes ADD COLUMN form_group_uuid TEXT");
            }

            if (oldVersion < 94) {
                // Each Task_Inventory column added between steps 94 and 113 is also in the layout
                // that step 118 rebuilds, so its values survive that rebuild.
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN assigned_scan_string TEXT");
            }

            if (oldVersion < 95) {
                db.execSQL("ALTER TABLE Notes ADD COLUMN thumbnail_url TEXT");
                db.execSQL("ALTER TABLE Notes ADD COLUMN medium_url TEXT");
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN rejected_quantity INTEGER");
            }

            if (oldVersion < 96) {
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN actions_configuration_id INTEGER");
                db.execSQL("ALTER TABLE Notes ADD COLUMN task_inventory_id INTEGER");
                db.execSQL("ALTER TABLE DoneQuestions ADD COLUMN task_inventory_id INTEGER DEFAULT NULL");
            }

            if (oldVersion < 97) {
                db.execSQL("ALTER TABLE Tasks ADD COLUMN actions_json TEXT");
            }

            if (oldVersion < 98) {
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN external_id TEXT");
            }

            if (oldVersion < 100) {
                db.execSQL("ALTER TABLE Notes ADD COLUMN action_id INTEGER");
            }

            if (oldVersion < 101) {
                // Customers and wayPoints get the same two columns; both layouts in createTables
                // include them.
                db.execSQL("ALTER TABLE Customers ADD COLUMN address_type INTEGER");
                db.execSQL("ALTER TABLE Customers ADD COLUMN location_name TEXT");
                db.execSQL("ALTER TABLE wayPoints ADD COLUMN address_type INTEGER");
                db.execSQL("ALTER TABLE wayPoints ADD COLUMN location_name TEXT");
            }

            if (oldVersion < 102) {
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN price REAL");
            }

            if (oldVersion < 103) {
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN image TEXT");
            }

            if (oldVersion < 104) {
                // The Runs command comes from RunDbInfo, the same call createTables uses.
                db.execSQL(RunDbInfo.INSTANCE.getCreateRunsTableSqlCommand());
            }

            if (oldVersion < 105) {
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN width REAL");
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN height REAL");
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN length REAL");
            }

            if (oldVersion < 107) {
                db.execSQL("ALTER TABLE wayPoints ADD COLUMN name TEXT");
            }

            if (oldVersion < 109) {
                db.execSQL("ALTER TABLE Tasks ADD COLUMN service_plan_id INTEGER");
            }

            if (oldVersion < 110) {
                //Re-create the Runs table
                db.execSQL("DROP TABLE IF EXISTS Runs");
                // Any stored runs are lost here. A database below 104 runs both step 104 and this
                // one, so Runs is created, dropped and then created again.
                db.execSQL(RunDbInfo.INSTANCE.getCreateRunsTableSqlCommand());
            }

            if (oldVersion < 111) {
                // The same command createTables runs for the wifi scan table.
                db.execSQL(WifiScanDBInfo.INSTANCE.getCreateTableSqlCommand());
            }

            if (oldVersion < 112) {
                // Matches the action_id column in the Task_Scans layout of createTables.
                db.execSQL("ALTER TABLE Task_Scans ADD COLUMN action_id INTEGER");
            }

            if (oldVersion < 113) {
                db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN group_uuid TEXT");
            }

            if (oldVersion < 117) {
                //Remove geofences table
                db.execSQL("DROP TABLE IF EXISTS Geofences");
            }

            // Step 118 creates the json tables and then rebuilds Tasks, wayPoints and
            // Task_Inventory without server_json. Columns are copied back by name, so only the
            // columns that both the existing table and these create commands have keep their
            // data.
            if (oldVersion < 118) {
                //Add table for json original responses.
                db.execSQL("CREATE TABLE IF NOT EXISTS Task_Json(id INTEGER PRIMARY KEY,json_text TEXT)");
                //Add table for waypoint json original responses.
                db.execSQL("CREATE TABLE IF NOT EXISTS Waypoint_Json(id INTEGER PRIMARY KEY,json_text TEXT)");
                //Add table for inventory json original responses.
                db.execSQL("CREATE TABLE IF NOT EXISTS Inventory_Json(id INTEGER PRIMARY KEY,json_text TEXT)");
                //remove server_json
                dropColumn(db, "Tasks", "server_json",
                        "CREATE TABLE IF NOT EXISTS Tasks(id INTEGER PRIMARY KEY,external_id TEXT NOT NULL,title TEXT NOT NULL," +
                                "address TEXT NOT NULL,scheduled TEXT,status INTEGER,start_time INTEGER,ended_at INTEGER," +
                                "active_waypoint_id INTEGER,customer_id INTEGER,is_active INTEGER,priority INTEGER," +
                                "total_price REAL,cash REAL,delivery_price REAL,shift_id INTEGER,user_id INTEGER," +
                                "tip_enabled INTEGER,payment_method INTEGER,asap INTEGER,late_reason TEXT," +
                                "task_type_id INTEGER DEFAULT NULL,tag_id INTEGER,run_id INTEGER,group_uuid TEXT," +
                                "task_configuration_id INTEGER,linked_task_id INTEGER,last_assigned_time TEXT," +
                                "actions_json TEXT,service_plan_id INTEGER)");
                //remove server_json
                dropColumn(db, "wayPoints","server_json",
                        "CREATE TABLE IF NOT EXISTS wayPoints(id INTEGER,position INTEGER,task_id INTEGER," +
                                "address TEXT NOT NULL,name TEXT,address_second_line TEXT,phone TEXT,lat REAL,lng REAL," +
                                "scheduled TEXT,title TEXT,status INTEGER,customer_id INTEGER,start_time INTEGER," +
                                "arrived_at INTEGER,ended_at INTEGER,silent INTEGER,inventory_comment_added INTEGER," +
                                "must_approve_inventory INTEGER,allow_edit_inventory INTEGER,allow_edit_payment INTEGER," +
                                "allow_edit_original_quantity INTEGER,find_me INTEGER,is_paid INTEGER," +
                                "is_tip_collected INTEGER,eta TEXT,company_name TEXT,delivery_confirmation_scan INTEGER," +
                                "delivery_confirmation_note INTEGER,delivery_confirmation_signature INTEGER," +
                                "delivery_confirmation_form INTEGER," +
                                "delivery_confirmation_ocr INTEGER,delivery_confirmation_picture INTEGER," +
                                "delivery_confirmation_cash INTEGER," +
                                "pickup_dropoff_option INTEGER DEFAULT NULL," +
                                "borough TEXT," +
                                "city TEXT," +
                                "state TEXT," +
                                "zip_code TEXT," +
                                "valid_phone INTEGER," +
                                "district TEXT," +
                                "street TEXT," +
                                "house_number TEXT," +
                                "has_to_leave_by INTEGER," +
                                "no_earlier_than TEXT,no_later_than TEXT,email TEXT,address_type INTEGER," +
                                "location_name TEXT," +
                                "FOREIGN KEY (task_id) REFERENCES Tasks(id) ON DELETE CASCADE," +
                                "PRIMARY KEY (id,task_id))");
                //remove server_json
                dropColumn(db, "Task_Inventory","server_json",
                        "CREATE TABLE IF NOT EXISTS Task_Inventory(id INTEGER,inventory_id INTEGER,task_id INTEGER," +
                                "waypoint_id INTEGER,parent_inventory_id INTEGER,quantity INTEGER,original_quantity INTEGER," +
                                "quantity_before_change INTEGER,original_quantity_before_change INTEGER,name TEXT," +
                                "scan_string TEXT,pending INTEGER,note TEXT,coc_type INTEGER DEFAULT NULL," +
                                "scanned INTEGER,assigned_scan_string TEXT,rejected_quantity INTEGER," +
                                "actions_configuration_id INTEGER,external_id TEXT,price REAL,image TEXT," +
                                "width REAL,height REAL,length REAL,group_uuid TEXT,sku TEXT,weight REAL," +
                                "FOREIGN KEY (task_id) REFERENCES Tasks(id) ON DELETE CASCADE," +
                                "PRIMARY KEY (id,task_id,waypoint_id,parent_inventory_id))");
            }

            if (oldVersion < 119) {
                // DEFAULT 0 gives every existing message a read_at of 0, and the Messages table in
                // createTables uses the same default.
                db.execSQL("ALTER TABLE Messages ADD COLUMN " + READ_AT + " INTEGER DEFAULT 0");
            }

            if (oldVersion < 120) {
                // The layout comes from FloatingInventoryDbInfo, shared with createTables.
                db.execSQL(FloatingInventoryDbInfo.INSTANCE.getCreateTableCommand());
            }

            if (oldVersion < 121) {
                // Guarded because step 118 rebuilds Task_Inventory with sku and weight already
                // present. For a database that ran that rebuild, an unguarded ALTER would throw on
                // the duplicate and send the whole upgrade to the rebuild in the catch below.
                if (!hasColumn(db, "Task_Inventory", "sku")) {
                    db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN sku TEXT");
                }
            }

            if (oldVersion < 122) {
                // The same guard applies to weight, for the same reason.
                if (!hasColumn(db, "Task_Inventory", "weight")) {
                    db.execSQL("ALTER TABLE Task_Inventory ADD COLUMN weight REAL");
                }
            }

            if (oldVersion < 123) {
                // payment_method, asap and late_reason are all in the Tasks layout of step 118, so
                // a database that ran that rebuild may already have them. Each one is added only
                // when it is missing.
                if (!hasColumn(db, "Tasks", "payment_method")) {
                    db.execSQL("ALTER TABLE Tasks ADD COLUMN payment_method INTEGER");
                }
                if (!hasColumn(db, "Tasks", "asap")) {
                    db.execSQL("ALTER TABLE Tasks ADD COLUMN asap INTEGER");
                }
                if (!hasColumn(db, "Tasks", "late_reason")) {
                    db.execSQL("ALTER TABLE Tasks ADD COLUMN late_reason TEXT");
                }
            }

            // Reached only when every step has succeeded.
            BringgLog.info(LogTag.DATA_BASE, "db migration ended, oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        } catch (RuntimeException e) {
            // Any RuntimeException from a step lands here. Steps that already ran are not undone
            // one by one; every table is dropped and created afresh instead. Stored data is lost,
            // but the schema matches createTables. Errors that are not RuntimeExceptions, or any
            // thrown by the rebuild itself, are not caught here.
            BringgLog.error("dbInitError", "db migration error re-creating db, oldVersion=" + oldVersion + ", newVersion=" + newVersion+", error="+Utils.stackTraceToString(e));
            dropAllTables(db);
            createTables(db);
            BringgLog.error("dbInitError", "db migration error db recreated, oldVersion=" + oldVersion + ", newVersion=" + newVersion);
            // The error is reported as non-fatal and not rethrown, so onUpgrade returns normally
            // and the helper goes on to record the new version.
            BringgLog.nonFatal(e);
        }
    }

    /**
     * Builds the full current schema; it is used for new installs, for databases below 80 and
     * after a failed upgrade. Tables referenced by foreign keys (Tasks, wayPoints, Customers) are
     * created before the tables that refer to them. A column added here also needs a matching
     * onUpgrade step, and may need an entry in the column arrays below.
     */
    public final void createTables(@NonNull SQLiteDatabase db) {
        //Add table for json original responses.
        db.execSQL("CREATE TABLE IF NOT EXISTS Task_Json(id INTEGER PRIMARY KEY,json_text TEXT)");
        //Add table for waypoint json original responses.
        db.execSQL("CREATE TABLE IF NOT EXISTS Waypoint_Json(id INTEGER PRIMARY KEY,json_text TEXT)");
        //Add table for inventory json original responses.
        db.execSQL("CREATE TABLE IF NOT EXISTS Inventory_Json(id INTEGER PRIMARY KEY,json_text TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS Company(id INTEGER PRIMARY KEY,name TEXT NOT NULL," +
                "phone TEXT NOT NULL,lat REAL,lng REAL,beta INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS Customers(id INTEGER PRIMARY KEY,name TEXT NOT NULL,address TEXT NOT NULL," +
                "lat REAL,lng REAL,phone TEXT NOT NULL,email TEXT,allow_send_sms INTEGER,image TEXT," +
                "address_type INTEGER,location_name TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS User(id INTEGER PRIMARY KEY,name TEXT NOT NULL,status TEXT NOT NULL," +
                "sub_status TEXT NOT NULL,admin INTEGER,beta INTEGER,debug INTEGER,phone TEXT NOT NULL,email TEXT,image TEXT," +
                "current_task_id INTEGER,authentication_token TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS Shifts(id INTEGER PRIMARY KEY,start_time INTEGER,ended_at INTEGER,total_tasks INTEGER)");

        // UNIQUE(message, created_at) makes the database reject a second message with the same
        // text and time. What a duplicate insert then does depends on the conflict mode the
        // inserting code uses.
        db.execSQL("CREATE TABLE IF NOT EXISTS Messages(id INTEGER PRIMARY KEY AUTOINCREMENT,message TEXT NOT NULL,created_at TEXT NOT NULL,author TEXT, read_at INTEGER DEFAULT 0, UNIQUE ( message, created_at))");

        // The same column set as the Tasks layout in step 118 of onUpgrade; the two must change
        // together so that upgraded and new databases match.
        db.execSQL("CREATE TABLE IF NOT EXISTS Tasks(id INTEGER PRIMARY KEY,external_id TEXT NOT NULL,title TEXT NOT NULL," +
                "address TEXT NOT NULL,scheduled TEXT,status INTEGER,start_time INTEGER,ended_at INTEGER," +
                "active_waypoint_id INTEGER,customer_id INTEGER,is_active INTEGER,priority INTEGER,total_price REAL," +
                "cash REAL,delivery_price REAL,shift_id INTEGER,user_id INTEGER,tip_enabled INTEGER," +
                "payment_method INTEGER,asap INTEGER,late_reason TEXT," +
                "task_type_id INTEGER DEFAULT NULL,tag_id INTEGER,run_id INTEGER,group_uuid TEXT," +
                "task_configuration_id INTEGER,linked_task_id INTEGER,last_assigned_time TEXT," +
                "actions_json TEXT,service_plan_id INTEGER)");

        // The composite key (id, task_id) lets one waypoint id appear under several tasks.
        // Deleting a task removes its waypoints through the cascade when foreign keys are enforced
        // on the connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS wayPoints(id INTEGER,position INTEGER,task_id INTEGER," +
                "address TEXT NOT NULL,name TEXT,address_second_line TEXT,phone TEXT,lat REAL,lng REAL,scheduled TEXT,title TEXT," +
                "status INTEGER,customer_id INTEGER,start_time INTEGER,arrived_at INTEGER,ended_at INTEGER," +
                "silent INTEGER,inventory_comment_added INTEGER,must_approve_inventory INTEGER," +
                "allow_edit_inventory INTEGER" +
                ",allow_edit_payment INTEGER" +
                ",allow_edit_original_quantity INTEGER" +
                ",find_me INTEGER" +
                ",is_paid INTEGER" +
                ",is_tip_collected INTEGER" +
                ",eta TEXT" +
                ",company_name TEXT" +
                ",delivery_confirmation_scan INTEGER" +
                ",delivery_confirmation_note INTEGER" +
                ",delivery_confirmation_signature INTEGER" +
                ",delivery_confirmation_form INTEGER" +
                ",delivery_confirmation_ocr INTEGER" +
                ",delivery_confirmation_picture INTEGER" +
                ",delivery_confirmation_cash INTEGER" +
                ",pickup_dropoff_option INTEGER DEFAULT NULL" +
                ",borough TEXT" +
                ",city TEXT" +
                ",state TEXT" +
                ",zip_code TEXT" +
                ",valid_phone INTEGER" +
                ",district TEXT" +
                ",street TEXT" +
                ",house_number TEXT" +
                ",has_to_leave_by INTEGER" +
                ",no_earlier_than TEXT,no_later_than TEXT,email TEXT,address_type INTEGER," +
                "location_name TEXT," +
                "FOREIGN KEY (task_id) REFERENCES Tasks(id) ON DELETE CASCADE," +
                "PRIMARY KEY (id,task_id))");

        // Keyed by (id, waypoint_id), so one note id can repeat across waypoints. image is stored
        // here as a BLOB, while other tables keep image as TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS Notes(id INTEGER," +
                "waypoint_id INTEGER" +
                ",user_id INTEGER" +
                ",note TEXT" +
                ",title TEXT" +
                ",author TEXT" +
                ",created_at TEXT" +
                ",image BLOB" +
                ",type INTEGER" +
                ",url TEXT" +
                ",form_group_uuid TEXT" +
                ",thumbnail_url TEXT" +
                ",medium_url TEXT" +
                ",task_inventory_id INTEGER" +
                ",action_id INTEGER" +
                ",FOREIGN KEY (waypoint_id) REFERENCES wayPoints(id) ON DELETE CASCADE" +
                ",PRIMARY KEY (id,waypoint_id))");

        // Keyed by four columns, so the same inventory id can appear under different tasks,
        // waypoints and parent items. The column set equals step 118's rebuild layout, including
        // sku and weight.
        db.execSQL("CREATE TABLE IF NOT EXISTS Task_Inventory(id INTEGER,inventory_id INTEGER," +
                "task_id INTEGER,waypoint_id INTEGER,parent_inventory_id INTEGER," +
                "quantity INTEGER,original_quantity INTEGER," +
                "quantity_before_change INTEGER,original_quantity_before_change INTEGER," +
                "name TEXT,scan_string TEXT,pending INTEGER,note TEXT" +
                ",coc_type INTEGER DEFAULT NULL" +
                ",scanned INTEGER" +
                ",assigned_scan_string TEXT" +
                ",rejected_quantity INTEGER" +
                ",actions_configuration_id INTEGER" +
                ",external_id TEXT" +
                ",price REAL" +
                ",image TEXT" +
                ",width REAL" +
                ",height REAL" +
                ",length REAL" +
                ",group_uuid TEXT" +
                ",sku TEXT" +
                ",weight REAL" +
                ",FOREIGN KEY (task_id) REFERENCES Tasks(id) ON DELETE CASCADE" +
                ",PRIMARY KEY (id,task_id,waypoint_id,parent_inventory_id))");

        // Scan rows get their own AUTOINCREMENT id, which TASK_SCAN_COLUMNS does not list.
        db.execSQL("CREATE TABLE IF NOT EXISTS Task_Scans(id INTEGER PRIMARY KEY AUTOINCREMENT,task_id INTEGER," +
                "waypoint_id INTEGER,inventory_id INTEGER,task_inventory_id INTEGER,scanned INTEGER,scan_string TEXT,manual INTEGER,type TEXT," +
                "user_id INTEGER,action_id INTEGER,FOREIGN KEY (task_id) REFERENCES Tasks(id) ON DELETE CASCADE)");


        // Order_Alerts has no key, so identical rows can be stored more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS Order_Alerts(task_id INTEGER,type INTEGER,time INTEGER,FOREIGN KEY (task_id) REFERENCES Tasks(id) ON DELETE CASCADE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS Shared_Locations(id INTEGER PRIMARY KEY AUTOINCREMENT,waypoint_id INTEGER," +
                "customer_id INTEGER,view_counter INTEGER,shared_successfully INTEGER," +
                "FOREIGN KEY (waypoint_id) REFERENCES wayPoints(id) ON DELETE CASCADE)");

        // Links tasks and customers. The composite key allows each pair only once, and with
        // enforced foreign keys a pair goes away when either side is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS customers_tasks(task_id INTEGER," +
                "customer_id INTEGER,PRIMARY KEY (customer_id,task_id)," +
                "FOREIGN KEY (task_id) REFERENCES Tasks(id) ON DELETE CASCADE," +
                "FOREIGN KEY (customer_id) REFERENCES Customers(id) ON DELETE CASCADE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS Deposits(id INTEGER PRIMARY KEY,uuid TEXT,external_id TEXT,slip_image TEXT," +
                "deposited_at TEXT,amount REAL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS Breaks(id INTEGER PRIMARY KEY,run_id INTEGER,priority INTEGER," +
                "estimated_start_time TEXT,estimated_end_time TEXT,actual_start_time TEXT,actual_end_time TEXT," +
                "start_lat REAL,start_lng REAL,end_lat REAL,end_lng REAL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS DoneQuestions(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "waypoint_id INTEGER,question_id INTEGER,task_inventory_id INTEGER DEFAULT NULL)");

        // These three layouts come from the DbInfo objects, the same commands onUpgrade runs at
        // steps 120, 111, and 104 and 110.
        db.execSQL(FloatingInventoryDbInfo.INSTANCE.getCreateTableCommand());

        db.execSQL(WifiScanDBInfo.INSTANCE.getCreateTableSqlCommand());

        db.execSQL(RunDbInfo.INSTANCE.getCreateRunsTableSqlCommand());
    }

    // The presence of the Runs table is taken as a sign that the tables exist
    public final boolean hasTables(@NonNull SQLiteDatabase db) {
        // An exact name match with DISTINCT yields zero or one row, and any count above zero
        // counts as tables existing.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'Runs'";

        // The try-with-resources closes the cursor on every path. A null cursor, or any error
        // including one thrown by rawQuery, gives false, which onCreate treats as missing tables.
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor == null) {
                return false;
            }
            return cursor.getCount() > 0;
        } catch (Throwable e) {
            BringgLog.error(LocalDB.class.getSimpleName(), "error looking for db tables, error=" + Utils.stackTraceToString(e));
            return false;
        }
    }

    /**
     * Only the column list of a query over the whole table is used; getColumnIndex returns -1 for
     * a name that is not there. Errors such as a missing table are not caught here and reach
     * onUpgrade's catch.
     */
    private static boolean hasColumn(@NonNull SQLiteDatabase db, @NonNull String table, @NonNull String column) {
        try (Cursor cursor = db.query(table, null, null, null, null, null, null)) {
            return cursor.getColumnIndex(column) >= 0;
        }
    }

    // Rebuilds the table from the given create command, copying over every column except the dropped one
    public final void dropColumn(@NonNull SQLiteDatabase db, @NonNull String srcTable, @NonNull String columnToDrop, @NonNull String newCreateTableCmd) {
        // The query over the whole table is used only for its column names, and the cursor is
        // closed straight after.
        Cursor query = db.query(srcTable, null, null, null, null, null, null);
        String[] columnNames = query.getColumnNames();
        query.close();

        boolean contains = false;
        List<String> columnToKeep = new LinkedList<>();
        for (String columnName : columnNames) {
            // The match ignores case, so both SERVER_JSON and server_json count as the column to
            // drop.
            if (columnName.equalsIgnoreCase(columnToDrop)) {
                contains = true;
            } else {
                columnToKeep.add(columnName);
            }
        }
        // When the column is absent the table is left as it is, so running the step again on an
        // already rebuilt table does nothing.
        if (!contains) {
            return;
        }

        // Arrays.toString gives text such as [id, title, status]; stripping the brackets leaves
        // id, title, status, a comma list that SQL accepts as column names.
        String columnsToKeep = Arrays.toString(columnToKeep.toArray()).replace("[", "").replace("]", "");
        String firstLineBeforeUpgrade = Arrays.toString(columnNames).replace("[", "").replace("]", "");

        String pendingUpgradeMessage = "dropping column " + columnToDrop + " from table " + srcTable + ", columns before=" + firstLineBeforeUpgrade;

        // The backup name is the source table name plus _backup, e.g. Tasks_backup.
        String backupTable = srcTable + "_backup";

        // Backup, drop, re-create and copy-back all run in one transaction. An exception before
        // setTransactionSuccessful rolls all of them back, leaving the original table, and the
        // exception still reaches the caller.
        db.beginTransaction();
        try {
        //backup
        String backupSql = "CREATE TEMPORARY TABLE " + backupTable + " (" + firstLineBeforeUpgrade + ")";
        // The temporary table is declared with names only, so its columns have no declared type
        // and the copied values keep the types they had.
        db.execSQL(backupSql);
        String copySql = "INSERT INTO " + backupTable + " SELECT " + firstLineBeforeUpgrade + " FROM " + srcTable;
        // Copies every row, including the column being dropped, before the source table is
        // dropped.
        db.execSQL(copySql);

        //drop
        String dropTableCommand = "DROP TABLE " + srcTable;
        // newCreateTableCmd must create a table with the same name as srcTable, or the copy-back
        // below targets a table that does not exist.
        db.execSQL(dropTableCommand);

        //re-creating the table
        db.execSQL(newCreateTableCmd);

        //restore
        Cursor newQuery = db.query(srcTable, null, null, null, null, null, null);
        // Keeps only the old columns, minus the dropped one, that the new layout also has.
        // Example: old columns id, title, server_json, foo against a new layout without foo give
        // id, title.
        List<String> columnsToRestore = new LinkedList<>();
        for (String columnName : columnToKeep) {
            if (newQuery.getColumnIndex(columnName) >= 0) {
                columnsToRestore.add(columnName);
            }
        }
        newQuery.close();
        String restoreColumns = TextUtils.join(", ", columnsToRestore);
        // Columns are named on both sides, so the new table's column order need not match the old
        // one. New columns the old table lacked get their declared default, or NULL.
        String copyBackToSrcSql = "INSERT INTO " + srcTable + " (" + restoreColumns + ") SELECT " + restoreColumns + " FROM " + backupTable;
        db.execSQL(copyBackToSrcSql);
        //delete backup
        String deleteBackup = "DROP TABLE " + backupTable;
        // The backup is dropped inside the same transaction, so a failure here also rolls back the
        // rebuild.
        db.execSQL(deleteBackup);
        db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached, and rolls
            // back otherwise.
            db.endTransaction();
        }

        String successfulUpgradeMessage = "dropping column " + columnToDrop + " from table " + srcTable + ", columns after=" + columnsToKeep;
    }

    /**
     * Drops every table the schema has held, including Geofences and Tags, which createTables no
     * longer makes. IF EXISTS lets it run against a schema at any version. Tables that reference
     * Tasks or wayPoints are listed before those tables.
     */
    public final void dropAllTables(@NonNull SQLiteDatabase db) {
        BringgLog.info(LogTag.DATA_BASE, "deleting all tables");
        db.execSQL("DROP TABLE IF EXISTS Order_Alerts");
        db.execSQL("DROP TABLE IF EXISTS Geofences");
        db.execSQL("DROP TABLE IF EXISTS Notes");
        db.execSQL("DROP TABLE IF EXISTS Task_Inventory");
        db.execSQL("DROP TABLE IF EXISTS Task_Scans");
        db.execSQL("DROP TABLE IF EXISTS wayPoints");
        db.execSQL("DROP TABLE IF EXISTS Tasks");
        db.execSQL("DROP TABLE IF EXISTS Customers");
        db.execSQL("DROP TABLE IF EXISTS Company");

        db.execSQL("DROP TABLE IF EXISTS Shifts");

        db.execSQL("DROP TABLE IF EXISTS Messages");
        db.execSQL("DROP TABLE IF EXISTS User");
        db.execSQL("DROP TABLE IF EXISTS Shared_Locations");
        db.execSQL("DROP TABLE IF EXISTS Tags");
        db.execSQL("DROP TABLE IF EXISTS customers_tasks");
        db.execSQL("DROP TABLE IF EXISTS Deposits");
        db.execSQL("DROP TABLE IF EXISTS Breaks");
        db.execSQL("DROP TABLE IF EXISTS DoneQuestions");

        db.execSQL("DROP TABLE IF EXISTS Runs");

        db.execSQL("DROP TABLE IF EXISTS FloatingInventory");
        db.execSQL("DROP TABLE IF EXISTS wifi_scan_history");
        db.execSQL("DROP TABLE IF EXISTS Task_Json");
        db.execSQL("DROP TABLE IF EXISTS Waypoint_Json");
        db.execSQL("DROP TABLE IF EXISTS Inventory_Json");
        BringgLog.info(LogTag.DATA_BASE, "all tables deleted");
    }


    /**
     * Names all thirty columns of the current Tasks layout, in a different order from the CREATE
     * statement; keep it in step with createTables and step 118 when Tasks changes.
     */
    @NonNull
    public static final String[] TASK_COLUMNS = {
            "id",
            "title",
            "address",
            "scheduled",
            "user_id",
            "status",
            "customer_id",
            "active_waypoint_id",
            "start_time",
            "ended_at",
            "is_active",
            "external_id",
            "priority",
            "total_price",
            "cash",
            "delivery_price",
            "shift_id",
            "tip_enabled",
            "payment_method",
            "asap",
            "late_reason",
            "task_type_id",
            "tag_id",
            "run_id",
            "group_uuid",
            "task_configuration_id",
            "linked_task_id",
            "last_assigned_time",
            "actions_json",
            "service_plan_id"
    };
    /**
     * Only the key and status columns, shared by Tasks and wayPoints.
     */
    public static final String ID_STATUS_COLUMNS[] = {"id", "status"};

    /**
     * Names all 49 columns of the current wayPoints layout; silent and company_name sit in
     * different positions than in the CREATE statement.
     */
    @NonNull
    public static final String[] WAYPOINT_COLUMNS = {
            "id",
            "position",
            "task_id",
            "address",
            "name",
            "address_second_line",
            "phone",
            "lat",
            "lng",
            "scheduled",
            "title",
            "status",
            "customer_id",
            "silent",
            "start_time",
            "arrived_at",
            "ended_at",
            "inventory_comment_added",
            "must_approve_inventory",
            "allow_edit_inventory",
            "allow_edit_payment",
            "allow_edit_original_quantity",
            "find_me",
            "is_paid",
            "is_tip_collected",
            "eta"
            , "delivery_confirmation_scan"
            , "delivery_confirmation_note"
            , "delivery_confirmation_signature"
            , "delivery_confirmation_form"
            , "delivery_confirmation_ocr"
            , "delivery_confirmation_picture"
            , "delivery_confirmation_cash"
            , "company_name"
            , "pickup_dropoff_option"
            , "borough"
            , "city"
            , "state"
            , "zip_code"
            , "valid_phone"
            , "district"
            , "street"
            , "house_number"
            , "has_to_leave_by"
            , "no_earlier_than"
            , "no_later_than"
            , "email"
            , "address_type"
            , "location_name"
    };
    /**
     * All four Shifts columns, in table order.
     */
    public static final String[] SHIFT_COLUMNS = {"id", "start_time", "ended_at", "total_tasks"};

    /**
     * All eleven Customers columns; COL_ALLOW_SEND_SMS supplies the same allow_send_sms name the
     * CREATE uses.
     */
    @NonNull
    public static final String[] CUSTOMER_COLUMNS = {
            "id",
            "name",
            "address",
            "lat",
            "lng",
            "phone",
            "email",
            "image",
            COL_ALLOW_SEND_SMS,
            "address_type",
            "location_name"
    };
    /**
     * Eleven of the twelve User columns; current_task_id is not in this list.
     */
    @NonNull
    public static final String[] USER_COLUMNS = {
            "id",
            "name",
            "status",
            "sub_status",
            "admin",
            "beta",
            "phone",
            "email",
            "image",
            "debug",
            "authentication_token"
    };

    /**
     * All six Company columns.
     */
    @NonNull
    public static final String COMPANY_COLUMNS[] = {
            "id",
            "name",
            "lat",
            "lng",
            "phone",
            "beta"};

    /**
     * Every Notes column except waypoint_id; the COL_ constants hold the same names the CREATE
     * statement uses.
     */
    @NonNull
    public static final String NOTE_COLUMNS[] = {
            "id"
            , "user_id"
            , "title"
            , COL_AUTHOR
            , COL_CREATED_AT
            , "image"
            , "note"
            , COL_TYPE
            , COL_URL
            , COL_FORM_GROUP_UUID
            , COL_THUMBNAIL_URL
            , COL_MEDIUM_URL
            , COL_TASK_INVENTORY_ID
            , COL_ACTION_ID};

    /**
     * All 27 Task_Inventory columns, including sku and weight from steps 121 and 122.
     */
    @NonNull
    public static final String TASK_INVENTORY_COLUMNS[] = {
            "id"
            , "inventory_id"
            , "name"
            , "quantity"
            , "original_quantity"
            , "quantity_before_change"
            , "original_quantity_before_change"
            , "waypoint_id"
            , "task_id"
            , "parent_inventory_id"
            , "scan_string"
            , "pending"
            , "note"
            , "coc_type"
            , "scanned"
            , "assigned_scan_string"
            , "rejected_quantity"
            , "actions_configuration_id"
            , "external_id"
            , "price"
            , "image"
            , "width"
            , "height"
            , "length"
            , "group_uuid"
            , "sku"
            , "weight"
    };

    /**
     * Every Task_Scans column except the AUTOINCREMENT id.
     */
    @NonNull
    public static final String TASK_SCAN_COLUMNS[] = {"task_id", "waypoint_id", "inventory_id", COL_TASK_INVENTORY_ID, "user_id", "scanned",
            "scan_string", COL_MANUAL, COL_TYPE, COL_ACTION_ID};

    /**
     * All five Messages columns, with read_at supplied through READ_AT.
     */
    @NonNull
    public static final String[] MESSAGE_COLUMNS = {"id", COL_MESSAGE, COL_CREATED_AT, COL_AUTHOR, READ_AT};
    /**
     * Lists the same eleven names as the columns of the Breaks table.
     */
    @NonNull
    public static final String[] RUN_COLUMNS = {"id", "run_id", "priority", "estimated_start_time",
            "estimated_end_time", "actual_start_time", "actual_end_time", "start_lat", "start_lng", "end_lat", "end_lng"};

    /**
     * All four DoneQuestions columns.
     */
    @NonNull
    public static final String DONE_QUESTION_COLUMNS[] = {"id", COL_QUESTION_ID, "waypoint_id", COL_TASK_INVENTORY_ID};

    /**
     * Only type and time; task_id, the third Order_Alerts column, is not in the list.
     */
    public static final String ORDER_ALERT_COLUMNS[] = {COL_TYPE, "time"};
    public static final String ID_COLUMNS[] = {"id"};
    public static final String ENDED_AT_COLUMNS[] = {"ended_at"};
    /**
     * Both columns of customers_tasks.
     */
    public static final String CUSTOMER_TASK_COLUMNS[] = {"customer_id", "task_id"};
    /**
     * All six Deposits columns.
     */
    public static final String DEPOSIT_COLUMNS[] = {"id", COL_UUID, "external_id", "slip_image", "deposited_at", "amount"};
}
