/*
 * Implements DBHistoryRecordDao against the DBHistoryRecordBean table. The init block prepares
 * statements for insert, delete-by-id and delete-all, and the all property exposes a newest-first
 * query as an RxJava Flowable. The insertion adapter maps each entity field to one of eleven
 * columns, and the query maps cursor rows back the opposite way. Enums are stored by constant
 * name, the sync and local-result fields pass through their converters, and isSelected is stored
 * as 0 or 1. The Flowable depends on the tracker of the database passed in, so both must come from
 * the same AppDatabase.
 */
package com.renvorio.android.arziroqrplus.storage

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RxRoom
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultConverter
import com.renvorio.android.arziroqrplus.mvp.models.OfflineScanNotificationState
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferStateConverter
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType
import io.reactivex.Flowable
import java.util.concurrent.Callable

@Suppress("ClassName", "UNUSED_PARAMETER", "unused")
public class DBHistoryRecordDao_Impl(
  database: AppDatabase,
) : DBHistoryRecordDao {
  /**
   * Every adapter and query below runs against this database, and its invalidation tracker drives
   * re-runs of the Flowable.
   */
  public val __db: RoomDatabase = database

  /**
   * Uses OR ABORT, so inserting an entity whose _id already exists makes the statement fail
   * instead of overwriting the row.
   */
  public val __insertionAdapterOfDBHistoryRecordBean: EntityInsertionAdapter<DBHistoryRecordBean>

  /**
   * Matches rows by primary key only; all other entity fields are ignored when deleting.
   */
  public val __deletionAdapterOfDBHistoryRecordBean: EntityDeletionOrUpdateAdapter<DBHistoryRecordBean>

  /**
   * A single statement reused for every delete-all, so it is compiled once rather than on each
   * call.
   */
  public val __preparedStmtOfDeleteAll: SharedSQLiteStatement

  init {
    this.__insertionAdapterOfDBHistoryRecordBean = object : EntityInsertionAdapter<DBHistoryRecordBean>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `DBHistoryRecordBean` (`_id`,`wifiStatus`,`readState`,`cropImg`,`cropSync`,`baseImg`,`baseSync`,`imgTimeStamp`,`uuid`,`isSelected`,`localResultBean`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: DBHistoryRecordBean) {
        // A null id binds NULL, so AUTOINCREMENT assigns the next _id to the new row.
        if (entity.id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, entity.id!!)
        }
        // Enums are written as their constant name; a null enum writes NULL.
        val _tmp: String? = entity.wifiStatus?.name
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, _tmp)
        }
        val _tmp_1: String? = entity.readState?.name
        if (_tmp_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, _tmp_1)
        }
        if (entity.cropImg == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.cropImg)
        }
        // The converter decides the stored text; when it returns null, the column gets NULL.
        val _tmp_2: String? = ScanTransferStateConverter.toString(entity.cropSync)
        if (_tmp_2 == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmp_2)
        }
        if (entity.baseImg == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, entity.baseImg)
        }
        val _tmp_3: String? = ScanTransferStateConverter.toString(entity.baseSync)
        if (_tmp_3 == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, _tmp_3)
        }
        if (entity.imgTimeStamp == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, entity.imgTimeStamp)
        }
        if (entity.uuid == null) {
          statement.bindNull(9)
        } else {
          statement.bindString(9, entity.uuid)
        }
        // Booleans become 0 or 1. Because the column is NOT NULL, it is always bound with no null
        // branch.
        val _tmp_4: Int = if (entity.isSelected) 1 else 0
        statement.bindLong(10, _tmp_4.toLong())
        val _tmp_5: String? = LocalResultConverter.toString(entity.localResultBean)
        if (_tmp_5 == null) {
          statement.bindNull(11)
        } else {
          statement.bindString(11, _tmp_5)
        }
      }
    }
    // Insert-or-replace adapter: created but never kept or used.
    object : EntityInsertionAdapter<DBHistoryRecordBean>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `DBHistoryRecordBean` (`_id`,`wifiStatus`,`readState`,`cropImg`,`cropSync`,`baseImg`,`baseSync`,`imgTimeStamp`,`uuid`,`isSelected`,`localResultBean`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: DBHistoryRecordBean) {
        throw NullPointerException()
      }
    }
    this.__deletionAdapterOfDBHistoryRecordBean = object : EntityDeletionOrUpdateAdapter<DBHistoryRecordBean>(__db) {
      // With a null id, the bound value makes `_id = NULL`, which is never true in SQL, so no row
      // is deleted.
      protected override fun createQuery(): String = "DELETE FROM `DBHistoryRecordBean` WHERE `_id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: DBHistoryRecordBean) {
        if (entity.id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, entity.id!!)
        }
      }
    }
    this.__preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Removes every row. Under AUTOINCREMENT, rows inserted afterwards keep numbering past the
        // largest _id used before, not from 1.
        val _query: String = "DELETE FROM DBHistoryRecordBean"
        return _query
      }
    }
  }

  public override val all: Flowable<List<DBHistoryRecordBean>>
    get() {
      // Sorting by highest _id first means that, under AUTOINCREMENT, the most recently inserted
      // rows come first.
      val _sql: String = "SELECT * FROM DBHistoryRecordBean ORDER BY _id DESC"
      // Acquired once for each read of the property and shared by every run of the Callable. It
      // takes zero bind arguments.
      val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
      // createFlowable runs call() on subscription and again each time the tracker reports a
      // change to DBHistoryRecordBean.
      return RxRoom.createFlowable(__db, arrayOf("DBHistoryRecordBean"), object : Callable<List<DBHistoryRecordBean>> {
        protected fun finalize() {
          // The pooled statement is released only when the Callable is collected, because the
          // Flowable may call it again at any time until then.
          _statement.release()
        }

        public override fun call(): List<DBHistoryRecordBean> {
          // The cursor is closed in finally, so it is released even when an enum lookup or
          // converter throws partway through.
          val _cursor: Cursor = query(__db, _statement, false, null)
          try {
            // Indices are looked up by name once per run, so column order in SELECT * does not
            // matter. A missing column throws.
            val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "_id")
            val _cursorIndexOfWifiStatus: Int = getColumnIndexOrThrow(_cursor, "wifiStatus")
            val _cursorIndexOfReadState: Int = getColumnIndexOrThrow(_cursor, "readState")
            val _cursorIndexOfCropImg: Int = getColumnIndexOrThrow(_cursor, "cropImg")
            val _cursorIndexOfCropSync: Int = getColumnIndexOrThrow(_cursor, "cropSync")
            val _cursorIndexOfBaseImg: Int = getColumnIndexOrThrow(_cursor, "baseImg")
            val _cursorIndexOfBaseSync: Int = getColumnIndexOrThrow(_cursor, "baseSync")
            val _cursorIndexOfImgTimeStamp: Int = getColumnIndexOrThrow(_cursor, "imgTimeStamp")
            val _cursorIndexOfUuid: Int = getColumnIndexOrThrow(_cursor, "uuid")
            val _cursorIndexOfIsSelected: Int = getColumnIndexOrThrow(_cursor, "isSelected")
            val _cursorIndexOfLocalResultBean: Int = getColumnIndexOrThrow(_cursor, "localResultBean")
            val _result: MutableList<DBHistoryRecordBean> = mutableListOf<DBHistoryRecordBean>()
            while (_cursor.moveToNext()) {
              val _item: DBHistoryRecordBean = DBHistoryRecordBean()
              val _tmpId: Long?
              if (_cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null
              } else {
                _tmpId = _cursor.getLong(_cursorIndexOfId)
              }
              _item.id = _tmpId
              val _tmpWifiStatus: String?
              if (_cursor.isNull(_cursorIndexOfWifiStatus)) {
                _tmpWifiStatus = null
              } else {
                _tmpWifiStatus = _cursor.getString(_cursorIndexOfWifiStatus)
              }
              // Unlike readState, a stored name must match a WifiStatusType constant exactly, or
              // valueOf throws and ends this run of call().
              _item.wifiStatus = _tmpWifiStatus?.let { WifiStatusType.valueOf(it) }
              // An unknown stored name reads as null.
              _item.readState = if (_cursor.isNull(_cursorIndexOfReadState)) null else {
                  val _tmpReadState: String? = _cursor.getString(_cursorIndexOfReadState)
                  _tmpReadState?.let {
                    try {
                      OfflineScanNotificationState.valueOf(it)
                    } catch (e: Exception) {
                      e.printStackTrace()
                      null
                    }
                  } }
              _item.cropImg = if (_cursor.isNull(_cursorIndexOfCropImg)) null else _cursor.getString(_cursorIndexOfCropImg)
              // A NULL column is passed to the converter as null, so the converter decides what a
              // missing sync state becomes.
              _item.cropSync = ScanTransferStateConverter.fromString(if (_cursor.isNull(_cursorIndexOfCropSync)) null else _cursor.getString(_cursorIndexOfCropSync))
              _item.baseImg = if (_cursor.isNull(_cursorIndexOfBaseImg)) null else _cursor.getString(_cursorIndexOfBaseImg)
              _item.baseSync = ScanTransferStateConverter.fromString(if (_cursor.isNull(_cursorIndexOfBaseSync)) null else _cursor.getString(_cursorIndexOfBaseSync))
              _item.imgTimeStamp = if (_cursor.isNull(_cursorIndexOfImgTimeStamp)) null else _cursor.getString(_cursorIndexOfImgTimeStamp)
              _item.uuid = if (_cursor.isNull(_cursorIndexOfUuid)) null else _cursor.getString(_cursorIndexOfUuid)
              val _tmp: Int
              // No null check is needed because the column is NOT NULL. Any nonzero value reads as
              // true: 1 and 2 both give true, and 0 gives false.
              _tmp = _cursor.getInt(_cursorIndexOfIsSelected)
              _item.isSelected = _tmp != 0
              _item.localResultBean = LocalResultConverter.fromString(if (_cursor.isNull(_cursorIndexOfLocalResultBean)) null else _cursor.getString(_cursorIndexOfLocalResultBean))
              _result.add(_item)
            }
            // An empty table yields an empty list, never null.
            return _result
          } finally {
            _cursor.close()
          }
        }
      })
    }

  public companion object {
    /**
     * No converters are registered through Room for this DAO; the conversions above call their
     * converter objects directly.
     */
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
