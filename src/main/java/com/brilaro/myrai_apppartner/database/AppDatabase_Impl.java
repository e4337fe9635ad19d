/*
 * Builds the SQLite side of AppDatabase. createOpenHelper wraps a RoomOpenHelper whose delegate
 * creates the tables on a new file, drops them on a destructive migration, checks the live schema
 * against the expected columns and passes create and open events on to the registered callbacks.
 * The same hash is stored in room_master_table and handed to RoomOpenHelper, so the file and this
 * code are matched when the database opens. The invalidation tracker watches only the location
 * table, and locationDao builds a single LocationDao_Impl under a lock.
 */
package com.brilaro.myrai_apppartner.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room-style implementation of AppDatabase, found by Room by its name. It creates the location
 * table that LocationDao_Impl queries, checks its schema on open and hands out one LocationDao.
 */
public final class AppDatabase_Impl extends AppDatabase {
   /**
    * Written into room_master_table by createAllTables and given to RoomOpenHelper, which compares
    * it with the stored value on open; a file holding a different value fails that check.
    */
   private static final String IDENTITY_HASH = "6d3c1a2b9f0e4d5c8b7a6f5e4d3c2b1a";
   /**
    * Volatile, so the unlocked read in locationDao sees either null or a fully built DAO, never a
    * half-built one.
    */
   private volatile LocationDao _locationDao;

   protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
      // The 1 is the schema version and matches version = 1 in AppDatabase's @Database annotation.
      SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
         // Runs only when the file is new, so each statement uses IF NOT EXISTS or OR REPLACE and
         // can safely run again.
         public void createAllTables(SupportSQLiteDatabase db) {
            // The columns follow LocationModel; id 0 on insert lets SQLite assign the next id.
            db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskid` TEXT, `staffid` TEXT, `latitude` REAL, `longitude` REAL, `time` TEXT, `alt` REAL)");
            // Room's own bookkeeping table; it keeps the schema hash apart from app data.
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // The fixed row id 42 with INSERT OR REPLACE keeps exactly one hash row, even if this
            // runs twice.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
         }

         // Used for a destructive migration: the table goes first, then each registered callback
         // is told, so callbacks see the emptied database.
         public void dropAllTables(SupportSQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS `location`");
            List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
            if (_callbacks != null) {
               for (RoomDatabase.Callback _callback : _callbacks) {
                  _callback.onDestructiveMigration(db);
               }
            }

         }

         // Runs once, after createAllTables, on a new file only, and passes the event on to each
         // registered callback.
         public void onCreate(SupportSQLiteDatabase db) {
            List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
            if (_callbacks != null) {
               for (RoomDatabase.Callback _callback : _callbacks) {
                  _callback.onCreate(db);
               }
            }

         }

         // mDatabase is set before the invalidation tracker and the callbacks run, because both
         // may query the database through it.
         public void onOpen(SupportSQLiteDatabase db) {
            AppDatabase_Impl.this.mDatabase = db;
            AppDatabase_Impl.this.internalInitInvalidationTracker(db);
            List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
            if (_callbacks != null) {
               for (RoomDatabase.Callback _callback : _callbacks) {
                  _callback.onOpen(db);
               }
            }

         }

         // Clears any FTS sync triggers before a migration changes tables; the hook stays even
         // though this schema has no FTS table.
         public void onPreMigrate(SupportSQLiteDatabase db) {
            DBUtil.dropFtsSyncTriggers(db);
         }

         public void onPostMigrate(SupportSQLiteDatabase db) {
         }

         // Describes the table the entity expects: id is the primary key (position 1) and NOT
         // NULL, while every other column is nullable and outside the key, with no foreign keys or
         // indices. For example, a file whose location table lacks alt would fail here, with both
         // definitions shown in the message.
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
            HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<>(7);
            _columnsLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsLocation.put("taskid", new TableInfo.Column("taskid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsLocation.put("staffid", new TableInfo.Column("staffid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsLocation.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsLocation.put("alt", new TableInfo.Column("alt", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<>(0);
            HashSet<TableInfo.Index> _indicesLocation = new HashSet<>(0);
            TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
            TableInfo _existingLocation = TableInfo.read(db, "location");
            // A table that differs from LocationModel fails the open instead of being read wrongly.
            if (!_infoLocation.equals(_existingLocation)) {
               return new RoomOpenHelper.ValidationResult(false, "location(com.brilaro.myrai_apppartner.database.LocationModel).\n Expected:\n" + _infoLocation + "\n Found:\n" + _existingLocation);
            } else {
               return new RoomOpenHelper.ValidationResult(true, null);
            }
         }
      }, IDENTITY_HASH, IDENTITY_HASH);
      // Hands the database name and this callback to the helper factory chosen on the builder; the
      // factory opens the actual file.
      SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
      return config.sqliteOpenHelperFactory.create(_sqliteConfig);
   }

   /**
    * Only location is observed, with no shadow or view tables, so observers are notified only when
    * location rows change.
    */
   protected InvalidationTracker createInvalidationTracker() {
      HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
      HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"location"});
   }

   /**
    * Deletes every row inside a transaction. The finally block then checkpoints the WAL and runs
    * VACUUM even if the delete failed. VACUUM runs only when no outer transaction is open, because
    * SQLite rejects VACUUM inside a transaction.
    */
   public void clearAllTables() {
      this.assertNotMainThread();
      SupportSQLiteDatabase _db = this.getOpenHelper().getWritableDatabase();

      try {
         this.beginTransaction();
         _db.execSQL("DELETE FROM `location`");
         this.setTransactionSuccessful();
      } finally {
         this.endTransaction();
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }

      }

   }

   /**
    * Maps LocationDao to the converter classes that LocationDao_Impl reports, so Room can check
    * them against the converters given to the builder.
    */
   protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
      _typeConvertersMap.put(LocationDao.class, LocationDao_Impl.getRequiredConverters());
      return _typeConvertersMap;
   }

   /**
    * Empty, like getAutoMigrations below: at schema version 1 there is nothing to migrate from.
    */
   public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
      return new HashSet<>();
   }

   public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
      return new ArrayList<>();
   }

   /**
    * Double-checked locking: after the first call, each call returns the same LocationDao_Impl
    * without taking the lock.
    */
   public LocationDao locationDao() {
      if (this._locationDao != null) {
         return this._locationDao;
      } else {
         synchronized(this) {
            if (this._locationDao == null) {
               this._locationDao = new LocationDao_Impl(this);
            }

            return this._locationDao;
         }
      }
   }
}
