/*
 * Implements AppDatabase for Room with a single table, DBHistoryRecordBean. It builds the SQLite
 * open helper whose delegate creates, drops, opens and checks that table, and it sets up change
 * tracking for that table. It also hands out one shared DBHistoryRecordDao_Impl. On open, the
 * delegate stores the connection and starts invalidation tracking before any user callbacks run.
 * The DAO is created lazily on first request and then reused, so every query runs through this
 * database instance and its tracker.
 */
package com.renvorio.android.arziroqrplus.storage

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Suppress("ClassName", "UNUSED_PARAMETER", "unused")
public class AppDatabase_Impl : AppDatabase() {
  @Volatile
  @JvmField
  public var daoImpl: DBHistoryRecordDao_Impl? = null

  override fun createInvalidationTracker(): InvalidationTracker {
    // Only DBHistoryRecordBean is observed. The empty maps mean no shadow tables and no views have
    // to be mapped back to it when changes are reported.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "DBHistoryRecordBean")
  }

  override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // Delegate version 1 is the schema version. The first hash string passed after the delegate is
    // the same value createAllTables writes into room_master_table, and RoomOpenHelper compares
    // the stored value with it when the file is opened.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1)
        {
      override fun createAllTables(db: SupportSQLiteDatabase) {
        // Enums and converted objects are stored as TEXT, and the boolean isSelected as INTEGER
        // NOT NULL holding 0 or 1. When _id is inserted as NULL, AUTOINCREMENT assigns it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DBHistoryRecordBean` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `wifiStatus` TEXT, `readState` TEXT, `cropImg` TEXT, `cropSync` TEXT, `baseImg` TEXT, `baseSync` TEXT, `imgTimeStamp` TEXT, `uuid` TEXT, `isSelected` INTEGER NOT NULL, `localResultBean` TEXT)")
        // onValidateSchema expects this index under exactly this name. Removing or renaming it
        // here would make validation fail.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DBHistoryRecordBean__id` ON `DBHistoryRecordBean` (`_id`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 holds the schema identity. INSERT OR REPLACE keeps it a single row however often
        // this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ddbec8d6b4229241ca4ce5cef5f911c1')")
      }

      override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `DBHistoryRecordBean`")
        // Once the table is dropped, each registered callback gets onDestructiveMigration. With no
        // callbacks registered, nothing else happens.
        if (mCallbacks != null) {
          for (_i: Int in 0 until mCallbacks!!.size) {
            mCallbacks!!.get(_i).onDestructiveMigration(db)
          }
        }
      }

      override fun onCreate(db: SupportSQLiteDatabase) {
        if (mCallbacks != null) {
          for (_i: Int in 0 until mCallbacks!!.size) {
            mCallbacks!!.get(_i).onCreate(db)
          }
        }
      }

      override fun onOpen(db: SupportSQLiteDatabase) {
        // The connection is stored before tracker setup and before user callbacks, so all of them
        // run against a database that already has its connection.
        mDatabase = db
        internalInitInvalidationTracker(db)
        if (mCallbacks != null) {
          for (_i: Int in 0 until mCallbacks!!.size) {
            mCallbacks!!.get(_i).onOpen(db)
          }
        }
      }

      override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Removes any FTS sync triggers left in the file before migrations run.
        dropFtsSyncTriggers(db)
      }

      override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Builds the expected TableInfo and compares it with what TableInfo.read finds in the
        // file. Any difference in columns, types, nullability, primary-key position or indices
        // fails. The capacity 11 matches the eleven columns.
        val _columnsDBHistoryRecordBean: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(11)
        // primaryKeyPosition 1 marks _id as the sole primary-key column. Every other column passes
        // 0.
        _columnsDBHistoryRecordBean.put("_id", TableInfo.Column("_id", "INTEGER", false, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("wifiStatus", TableInfo.Column("wifiStatus", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("readState", TableInfo.Column("readState", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("cropImg", TableInfo.Column("cropImg", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("cropSync", TableInfo.Column("cropSync", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("baseImg", TableInfo.Column("baseImg", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("baseSync", TableInfo.Column("baseSync", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("imgTimeStamp", TableInfo.Column("imgTimeStamp", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("uuid", TableInfo.Column("uuid", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // isSelected is the only column with notNull true, matching its INTEGER NOT NULL
        // declaration in createAllTables.
        _columnsDBHistoryRecordBean.put("isSelected", TableInfo.Column("isSelected", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDBHistoryRecordBean.put("localResultBean", TableInfo.Column("localResultBean",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDBHistoryRecordBean: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesDBHistoryRecordBean: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesDBHistoryRecordBean.add(TableInfo.Index("index_DBHistoryRecordBean__id", true,
            listOf("_id"), listOf("ASC")))
        val _infoDBHistoryRecordBean: TableInfo = TableInfo("DBHistoryRecordBean",
            _columnsDBHistoryRecordBean, _foreignKeysDBHistoryRecordBean,
            _indicesDBHistoryRecordBean)
        val _existingDBHistoryRecordBean: TableInfo = TableInfo.read(db, "DBHistoryRecordBean")
        // On a mismatch, the message shows both the expected and the found table descriptions,
        // which lets a maintainer see exactly which column or index differs.
        if (!_infoDBHistoryRecordBean.equals(_existingDBHistoryRecordBean)) {
          return RoomOpenHelper.ValidationResult(false, """
              DBHistoryRecordBean(com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean).
               Expected:
              ${_infoDBHistoryRecordBean}
               Found:
              ${_existingDBHistoryRecordBean}
              """.trimIndent())
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "ddbec8d6b4229241ca4ce5cef5f911c1", "d5cb4886f8b36819a52a815b7fc38eb7")
    // The name comes from the Room config. A null name gives an in-memory database.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  /**
   * No auto-migrations exist here: the list is empty, matching the empty spec set below.
   */
  override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    // Keyed by the DAO interface. The DAO reports an empty converter list, so nothing has to be
    // supplied for it.
    _typeConvertersMap.put(DBHistoryRecordDao::class.java, DBHistoryRecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Double-checked locking. The unlocked read serves the common case. The second check inside
   * synchronized stops two threads that both passed the first check from building two instances.
   * Example: threads A and B both see null; A enters first and creates the DAO; B then finds it
   * set and returns the same object.
   */
  override fun DBHistoryRecordDao(): DBHistoryRecordDao {
    if (daoImpl != null) {
      return daoImpl!!
    }
    synchronized(this) {
      if (daoImpl == null) {
        daoImpl = DBHistoryRecordDao_Impl(this)
      }
      return daoImpl!!
    }
  }
}
