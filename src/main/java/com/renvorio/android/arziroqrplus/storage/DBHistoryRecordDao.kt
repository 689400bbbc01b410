package com.renvorio.android.arziroqrplus.storage

import io.reactivex.Flowable

/**
 * The history table's query; rows are written through the generated DAO's adapters.
 */
interface DBHistoryRecordDao {
    /** Every record, newest first, emitted again each time the table changes. */
    val all: Flowable<List<DBHistoryRecordBean>>
}
