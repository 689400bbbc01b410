package com.renvorio.android.arziroqrplus.storage;

import android.content.Context;
import android.database.Cursor;

import com.renvorio.android.arziroqrplus.MainApplication;

import java.util.List;

/**
 * The few history calls the scan and result screens make, over the app's Room database.
 */
public final class DBHelper {
    private DBHelper() {
    }

    private static AppDatabase database(Context context) {
        return ((MainApplication) context.getApplicationContext()).database;
    }

    public static long count(Context context) {
        // COUNT(*) always yields one row, so moveToFirst always lands on it.
        try (Cursor cursor = database(context).query("SELECT COUNT(*) FROM DBHistoryRecordBean", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** The record with the smallest id, or null when the history is empty. */
    public static DBHistoryRecordBean oldest(Context context) {
        // Waits for the query's first emission; the list is newest first, so its last item is the
        // oldest.
        List<DBHistoryRecordBean> all = database(context).DBHistoryRecordDao().getAll().blockingFirst();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Saves a new record; its id is set from the row. */
    public static void insert(Context context, DBHistoryRecordBean record) {
        AppDatabase database = database(context);
        DBHistoryRecordDao_Impl dao = (DBHistoryRecordDao_Impl) database.DBHistoryRecordDao();
        // The insert runs in a transaction, and the returned row id becomes the record's id.
        record.setId(database.runInTransaction(
                () -> dao.get__insertionAdapterOfDBHistoryRecordBean().insertAndReturnId(record)));
    }

    public static void delete(Context context, DBHistoryRecordBean record) {
        AppDatabase database = database(context);
        DBHistoryRecordDao_Impl dao = (DBHistoryRecordDao_Impl) database.DBHistoryRecordDao();
        // Rows are matched by primary key, so the record needs the id that insert gave it.
        database.runInTransaction(() -> dao.get__deletionAdapterOfDBHistoryRecordBean().handle(record));
    }
}
