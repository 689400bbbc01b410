package com.renvorio.android.arziroqrplus.storage;

import androidx.room.RoomDatabase;

/**
 * The app's Room database: the scan history. Room's builder finds its generated AppDatabase_Impl.
 */
public abstract class AppDatabase extends RoomDatabase {
    public static final String NAME = "scan_history.db";

    public abstract DBHistoryRecordDao DBHistoryRecordDao();

    @Override
    public void clearAllTables() {
        // The table name must match the bean class; only history rows are removed.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `DBHistoryRecordBean`");
    }
}
