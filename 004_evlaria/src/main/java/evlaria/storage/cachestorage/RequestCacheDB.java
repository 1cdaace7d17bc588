/*
 * Stores pending WrappedRequest objects in a Room SQLite table and runs every read and write on a
 * background Handler. Each public call wraps a DbAction in an ActionRunnable, whose constructor
 * appends the action to a shared queue, then posts that runnable. When the Handler runs a
 * runnable, it polls the queue head and dispatches on ActionType to the DAO. Loaded requests come
 * back on the handler thread through the DataBaseCallBack last given to getAllRequests. A CLEAR
 * empties the queue first, so actions posted before it but not yet run are skipped.
 */
package evlaria.storage.cachestorage;

import android.content.Context;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.WorkerThread;
import androidx.room.Room;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.logging.BringgLog;
import evlaria.storage.cachestorage.roomrequestdb.RequestDao;
import evlaria.storage.cachestorage.roomrequestdb.RequestDataBase;
import evlaria.util.Utils;

import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RequestCacheDB implements Storeable {
    private final static String TAG = "RequestCacheDB";

    public enum ActionType {
        ADD, GET_ALL, CLEAR, DELETE
    }

    public interface DataBaseCallBack {

        @WorkerThread
        void onRequestsLoadedFromDB(List<WrappedRequest> requests);
    }

    /**
     * One queued operation; request is set only for ADD and DELETE and stays null for GET_ALL and
     * CLEAR.
     */
    public class DbAction {
        public ActionType type;
        public WrappedRequest request;

        public DbAction(ActionType type) {
            this.type = type;
        }
    }

    /**
     * Starts a dedicated HandlerThread and binds a Handler to its looper, so posted actions run
     * one at a time, in post order, on that single thread.
     */
    public static Handler createHandler() {
        HandlerThread handlerThread = new HandlerThread("RequestCacheDBHandlerThread");
        handlerThread.start();

        Looper looper = handlerThread.getLooper();

        return new Handler(looper);
    }


    public interface DaoFactory {
    }

    public static class RoomDaoFactory implements DaoFactory {

        /**
         * Builds on the application context; with fallbackToDestructiveMigration, a schema version
         * change that has no migration drops and recreates the table, discarding stored requests.
         */
        public RequestDao createDao(Context context) {
            RequestDataBase db = Room.databaseBuilder(
                    context.getApplicationContext(),
                    RequestDataBase.class,
                    REQUEST_DATABASE_NAME
            ).fallbackToDestructiveMigration().build();

            return db.requestDao();
        }
    }

    private static final String REQUEST_DATABASE_NAME = "REQUEST_DATABASE_NAME";

    public final RequestDao dao;
    public final Handler handler;
    /**
     * Guarded by the lock on RequestCacheDB.class; holds actions whose runnable has been posted
     * but has not run yet.
     */
    public Queue<DbAction> actionQueue = new ArrayDeque<>();
    /**
     * Only the callback from the most recent getAllRequests is kept, and GET_ALL reads it when it
     * runs, not when it was posted.
     */
    public DataBaseCallBack callback;

    public RequestCacheDB(Context context) {
        this(context, createHandler(), new RoomDaoFactory());
    }

    public RequestCacheDB(Context context, Handler handler, DaoFactory daoFactory) {
        this.dao = ((RoomDaoFactory) daoFactory).createDao(context);
        this.handler = handler;
    }

    @Override
    public void getAllRequests(DataBaseCallBack callback) {
        BringgLog.debug(TAG, "getAll main");

        this.callback = callback;

        handler.post(new ActionRunnable(new DbAction(ActionType.GET_ALL)));
    }

    @Override
    public void clear() {
        BringgLog.debug(TAG, "clear main:");

        handler.post(new ActionRunnable(new DbAction(ActionType.CLEAR)));
    }

    @Override
    public void add(WrappedRequest request) {
        BringgLog.debug(TAG, "insert main: " + request.getUrl());

        DbAction action = new DbAction(ActionType.ADD);
        action.request = request;
        handler.post(new ActionRunnable(action));
    }

    @Override
    public void delete(WrappedRequest request) {
        BringgLog.debug(TAG, "delete main: " + request.getUrl());

        DbAction action = new DbAction(ActionType.DELETE);
        action.request = request;
        handler.post(new ActionRunnable(action));
    }

    public class ActionRunnable implements Runnable {

        public ActionRunnable(DbAction action) {
            synchronized (RequestCacheDB.class) {
                // A CLEAR action drops every action still waiting in the queue.
                if (action.type == ActionType.CLEAR) {
                    actionQueue.clear();
                }
                actionQueue.add(action);
            }
        }

        @Override
        public void run() {
            DbAction action;
            synchronized (RequestCacheDB.class) {
                action = actionQueue.poll();
            }
            if (action == null) {
                BringgLog.error(TAG, "RunnableDBActionImpl.run(), actionQueue.poll(), action==null");
                return;
            }
            switch (action.type) {
                case ADD:
                    insertOnHandlerThread(action.request);
                    break;
                case CLEAR:
                    clearAllOnHandlerThread();
                    break;
                case DELETE:
                    deleteOnHandlerThread(action.request);
                    break;
                case GET_ALL:
                    getAllOnHandlerThread();
                    break;
            }
        }

        @WorkerThread
        private void insertOnHandlerThread(WrappedRequest request) {
            BringgLog.debug(TAG, "insert: " + request.getUrl());

            // SQLite failures are logged and swallowed, so the caller never learns that an insert,
            // clear or delete did not happen.
            try {
                dao.insert(request);
            } catch (SQLiteException e) {
                Log.e(TAG, "insertOnHandlerThread: ", e);
            }
        }

        @WorkerThread
        private void clearAllOnHandlerThread() {
            BringgLog.debug(TAG, "clear:");

            try {
                dao.clearAll();
            } catch (SQLiteException e) {
                Log.e(TAG, "clearAllOnHandlerThread: ", e);
            }
        }

        @WorkerThread
        private void deleteOnHandlerThread(WrappedRequest request) {
            try {
                dao.delete(request);
            } catch (SQLiteException e) {
                Log.e(TAG, "deleteOnHandlerThread: ", e);
            }
        }

        @WorkerThread
        private void getAllOnHandlerThread() {
            // With no callback registered, nothing is loaded.
            if (callback == null) {
                return;
            }
            LinkedList<WrappedRequest> retList = new LinkedList<>();
            try {
                retList.addAll(dao.getAll());
            } catch (Throwable ex) {
                BringgLog.error(TAG, "error loading request queue db, " + Utils.stackTraceToString(ex));
                try{
                    dao.clearAll();
                } catch (Throwable inner){
                    BringgLog.error(TAG, "error clearing request queue db after loading failed, " + Utils.stackTraceToString(inner));
                }
                // Only an oversized blob is also reported through nonFatal.
                if (ex instanceof SQLiteBlobTooBigException) {
                    BringgLog.nonFatal(ex);
                }
            }
            BringgLog.debug(TAG, "getAll: size = " + retList.size());
            callback.onRequestsLoadedFromDB(retList);
        }
    }
}
