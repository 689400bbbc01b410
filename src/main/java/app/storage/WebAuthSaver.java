/*
 * Saves one web-authentication result into the scan history table unless a record with the same
 * uuid already exists. run looks the key up through the history DAO of the application's database
 * and returns early on a match. Otherwise it counts the rows and, at 50 or more, deletes the
 * single row with the smallest _id in its own transaction. It then wraps the result in a
 * LocalResultBean, stores it under the key with the result's timestamp, and inserts it in a second
 * transaction. The lookup, count, delete and insert are separate steps against the same
 * RoomDatabase taken from the DAO.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvorio.android.arziroqrplus.MainApplication;
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultConverter;
import com.renvorio.android.arziroqrplus.mvp.models.OfflineScanNotificationState;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferStateConverter;
import com.renvorio.android.arziroqrplus.mvp.models.WebAuthResult;
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordDao_Impl;
import com.renvorio.android.arziroqrplus.util.Logger;

import java.util.concurrent.ExecutorService;

import util.LogFormatter;

/**
 * Its fields are fixed at construction, and each call to run repeats the whole check, trim and
 * insert sequence.
 */
public final class WebAuthSaver implements Runnable {
    public final Context context;
    /**
     * Serves both as the uuid searched for and as the uuid of the new record, so it is the
     * deduplication key.
     */
    public final String key;
    /**
     * Supplies the stored payload and, through its timestamp field, the record's imgTimeStamp.
     */
    public final WebAuthResult result;

    public WebAuthSaver(Context context2, String str, WebAuthResult webAuthResult) {
        this.context = context2;
        this.key = str;
        this.result = webAuthResult;
    }

    @Override
    public final void run() {
        ExecutorService executor = DBHelper.executor;
        // The application context is cast to MainApplication; with any other Application class
        // this throws ClassCastException before any query runs.
        DBHistoryRecordDao_Impl dao = (DBHistoryRecordDao_Impl) ((MainApplication) this.context.getApplicationContext()).database.historyRecordDao();
        RoomDatabase lookupDatabase = dao.database;
        RoomSQLiteQuery existingQuery = RoomSQLiteQuery.S(1, "SELECT * FROM DBHistoryRecordBean WHERE uuid = ? LIMIT 1");
        String key = this.key;
        // A null key binds SQL NULL, and uuid = NULL is never true in SQL. A null key therefore
        // never counts as a duplicate, and each such save inserts a new row with a null uuid.
        if (key == null) {
            existingQuery.bindNull(1);
        } else {
            existingQuery.bindString(1, key);
        }
        lookupDatabase.b();
        Cursor existingCursor = lookupDatabase.query(existingQuery);
        DBHistoryRecordBean existingRecord;
        try {
            int idColumn = CursorUtil.a(existingCursor, "_id");
            int wifiStatusColumn = CursorUtil.a(existingCursor, "wifiStatus");
            int readStateColumn = CursorUtil.a(existingCursor, "readState");
            int cropImgColumn = CursorUtil.a(existingCursor, "cropImg");
            int cropSyncColumn = CursorUtil.a(existingCursor, "cropSync");
            int baseImgColumn = CursorUtil.a(existingCursor, "baseImg");
            int baseSyncColumn = CursorUtil.a(existingCursor, "baseSync");
            int imgTimeStampColumn = CursorUtil.a(existingCursor, "imgTimeStamp");
            int uuidColumn = CursorUtil.a(existingCursor, "uuid");
            int isSelectedColumn = CursorUtil.a(existingCursor, "isSelected");
            int localResultColumn = CursorUtil.a(existingCursor, "localResultBean");
            // LIMIT 1 yields at most one row; an empty cursor leaves existingRecord null, which is
            // the only path that goes on to the insert.
            if (existingCursor.moveToFirst()) {
                existingRecord = new DBHistoryRecordBean();
                existingRecord.id = existingCursor.isNull(idColumn) ? null : Long.valueOf(existingCursor.getLong(idColumn));
                String wifiStatusName = existingCursor.isNull(wifiStatusColumn) ? null : existingCursor.getString(wifiStatusColumn);
                // Enum.valueOf throws IllegalArgumentException for a name with no matching
                // constant; that exception leaves run after the finally block closes the cursor,
                // so nothing is written.
                existingRecord.wifiStatus = wifiStatusName == null ? null : WifiStatusType.valueOf(wifiStatusName);
                String readStateName = existingCursor.isNull(readStateColumn) ? null : existingCursor.getString(readStateColumn);
                OfflineScanNotificationState readState;
                if (readStateName != null) {
                    // Unlike wifiStatus, an unknown readState name is printed and mapped to null
                    // instead of ending the read.
                    try {
                        readState = OfflineScanNotificationState.valueOf(readStateName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        readState = null;
                    }
                } else {
                    readState = null;
                }
                existingRecord.readState = readState;
                existingRecord.cropImg = existingCursor.isNull(cropImgColumn) ? null : existingCursor.getString(cropImgColumn);
                existingRecord.cropSync = ScanTransferStateConverter.fromString(existingCursor.isNull(cropSyncColumn) ? null : existingCursor.getString(cropSyncColumn));
                existingRecord.baseImg = existingCursor.isNull(baseImgColumn) ? null : existingCursor.getString(baseImgColumn);
                existingRecord.baseSync = ScanTransferStateConverter.fromString(existingCursor.isNull(baseSyncColumn) ? null : existingCursor.getString(baseSyncColumn));
                existingRecord.imgTimeStamp = existingCursor.isNull(imgTimeStampColumn) ? null : existingCursor.getString(imgTimeStampColumn);
                existingRecord.uuid = existingCursor.isNull(uuidColumn) ? null : existingCursor.getString(uuidColumn);
                // isSelected has no null check: the integer is read directly and any nonzero value
                // counts as true, so 1 or 2 give true and 0 gives false.
                existingRecord.isSelected = existingCursor.getInt(isSelectedColumn) != 0;
                existingRecord.localResultBean = LocalResultConverter.fromString(existingCursor.isNull(localResultColumn) ? null : existingCursor.getString(localResultColumn));
            } else {
                existingRecord = null;
            }
        } finally {
            // Runs on both normal and exceptional exit, so the cursor is closed whether or not the
            // row mapping throws.
            existingCursor.close();
            existingQuery.T();
        }
        // Only the presence of a row matters here; the mapped fields are not read again.
        if (existingRecord != null) {
            Logger.log(LogFormatter.concat("DBHelper: duplicate web-auth result skipped, key=", key));
            return;
        }
        RoomDatabase roomDatabase = dao.database;
        RoomSQLiteQuery countQuery = RoomSQLiteQuery.S(0, "SELECT COUNT(*) FROM DBHistoryRecordBean");
        roomDatabase.b();
        InvalidationTracker invalidationTracker = roomDatabase.d;
        Cursor countCursor = roomDatabase.query(countQuery);
        int recordCount;
        try {
            // A cursor with no row is taken as an empty table, so recordCount falls back to 0 and
            // no trimming happens.
            recordCount = countCursor.moveToFirst() ? countCursor.getInt(0) : 0;
        } finally {
            countCursor.close();
            countQuery.T();
        }
        // the history keeps at most 50 records, so the oldest one is dropped first
        if (recordCount >= 50) {
            // Oldest means the smallest _id. Only one row is removed per save: at 50 rows one is
            // deleted and one inserted, keeping 50, while a table already holding 53 rows ends at
            // 53 again rather than 50.
            RoomSQLiteQuery oldestQuery = RoomSQLiteQuery.S(0, "SELECT * FROM DBHistoryRecordBean ORDER BY _id ASC LIMIT 1");
            roomDatabase.b();
            Cursor oldestCursor = roomDatabase.query(oldestQuery);
            DBHistoryRecordBean oldestRecord;
            try {
                int idColumn = CursorUtil.a(oldestCursor, "_id");
                int wifiStatusColumn = CursorUtil.a(oldestCursor, "wifiStatus");
                int readStateColumn = CursorUtil.a(oldestCursor, "readState");
                int cropImgColumn = CursorUtil.a(oldestCursor, "cropImg");
                int cropSyncColumn = CursorUtil.a(oldestCursor, "cropSync");
                int baseImgColumn = CursorUtil.a(oldestCursor, "baseImg");
                int baseSyncColumn = CursorUtil.a(oldestCursor, "baseSync");
                int imgTimeStampColumn = CursorUtil.a(oldestCursor, "imgTimeStamp");
                int uuidColumn = CursorUtil.a(oldestCursor, "uuid");
                int isSelectedColumn = CursorUtil.a(oldestCursor, "isSelected");
                int localResultColumn = CursorUtil.a(oldestCursor, "localResultBean");
                if (oldestCursor.moveToFirst()) {
                    oldestRecord = new DBHistoryRecordBean();
                    oldestRecord.id = oldestCursor.isNull(idColumn) ? null : Long.valueOf(oldestCursor.getLong(idColumn));
                    String wifiStatusName = oldestCursor.isNull(wifiStatusColumn) ? null : oldestCursor.getString(wifiStatusColumn);
                    oldestRecord.wifiStatus = wifiStatusName == null ? null : WifiStatusType.valueOf(wifiStatusName);
                    String readStateName = oldestCursor.isNull(readStateColumn) ? null : oldestCursor.getString(readStateColumn);
                    OfflineScanNotificationState readState;
                    if (readStateName != null) {
                        try {
                            readState = OfflineScanNotificationState.valueOf(readStateName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            readState = null;
                        }
                    } else {
                        readState = null;
                    }
                    oldestRecord.readState = readState;
                    oldestRecord.cropImg = oldestCursor.isNull(cropImgColumn) ? null : oldestCursor.getString(cropImgColumn);
                    oldestRecord.cropSync = ScanTransferStateConverter.fromString(oldestCursor.isNull(cropSyncColumn) ? null : oldestCursor.getString(cropSyncColumn));
                    oldestRecord.baseImg = oldestCursor.isNull(baseImgColumn) ? null : oldestCursor.getString(baseImgColumn);
                    oldestRecord.baseSync = ScanTransferStateConverter.fromString(oldestCursor.isNull(baseSyncColumn) ? null : oldestCursor.getString(baseSyncColumn));
                    oldestRecord.imgTimeStamp = oldestCursor.isNull(imgTimeStampColumn) ? null : oldestCursor.getString(imgTimeStampColumn);
                    oldestRecord.uuid = oldestCursor.isNull(uuidColumn) ? null : oldestCursor.getString(uuidColumn);
                    oldestRecord.isSelected = oldestCursor.getInt(isSelectedColumn) != 0;
                    oldestRecord.localResultBean = LocalResultConverter.fromString(oldestCursor.isNull(localResultColumn) ? null : oldestCursor.getString(localResultColumn));
                } else {
                    oldestRecord = null;
                }
            } finally {
                oldestCursor.close();
                oldestQuery.T();
            }
            // If the table emptied between the count and this query, oldestRecord is null and the
            // delete is skipped while the insert still proceeds.
            if (oldestRecord != null) {
                roomDatabase.b();
                roomDatabase.a();
                roomDatabase.a();
                SupportSQLiteDatabase sqliteDatabase = roomDatabase.f().L();
                invalidationTracker.c(sqliteDatabase);
                if (sqliteDatabase.A()) {
                    sqliteDatabase.G();
                } else {
                    sqliteDatabase.d();
                }
                // The call in the finally block runs whether or not binding or executing the
                // delete throws.
                try {
                    SharedSQLiteStatement deleteStatement = dao.deleteStatement;
                    SupportSQLiteStatement statement = deleteStatement.a();
                    try {
                        // Checked before binding because unboxing a null Long for bindLong would
                        // throw NullPointerException.
                        Long oldestId = oldestRecord.id;
                        if (oldestId == null) {
                            statement.bindNull(1);
                        } else {
                            statement.bindLong(1, oldestId);
                        }
                        statement.n();
                    } finally {
                        // The shared delete statement is released in a finally so it is handed
                        // back even when execution fails.
                        deleteStatement.release(statement);
                    }
                    roomDatabase.f().L().E();
                } finally {
                    roomDatabase.i();
                }
            }
        }
        // The new record sets only uuid, imgTimeStamp and localResultBean; every other field keeps
        // whatever DBHistoryRecordBean's constructor gives it.
        LocalResultBean localResult = new LocalResultBean();
        WebAuthResult result = this.result;
        localResult.setWeb(result);
        DBHistoryRecordBean record = new DBHistoryRecordBean();
        record.uuid = key;
        // The timestamp is stored as decimal text, for example 1234567 becomes "1234567".
        record.imgTimeStamp = Long.toString(result.timestamp);
        record.localResultBean = localResult;
        // The same sequence of database calls as in the delete path, now wrapped around the
        // insert.
        roomDatabase.b();
        roomDatabase.a();
        roomDatabase.a();
        SupportSQLiteDatabase sqliteDatabase = roomDatabase.f().L();
        invalidationTracker.c(sqliteDatabase);
        if (sqliteDatabase.A()) {
            sqliteDatabase.G();
        } else {
            sqliteDatabase.d();
        }
        try {
            EntityInsertionAdapter insertionAdapter = dao.insertionAdapter;
            SupportSQLiteStatement statement = insertionAdapter.a();
            try {
                // The adapter binds the record's fields into its prepared insert statement, which
                // is released in the finally whether or not execution succeeds.
                insertionAdapter.bind(statement, record);
                statement.M();
            } finally {
                insertionAdapter.release(statement);
            }
            roomDatabase.f().L().E();
        } finally {
            roomDatabase.i();
        }
        // Reached only when the insert completes without an exception; a failed insert propagates
        // out of run and skips this log.
        Logger.log("DBHelper: saved web-auth result, key=" + key);
    }
}
