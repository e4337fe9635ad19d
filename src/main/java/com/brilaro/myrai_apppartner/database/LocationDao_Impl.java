/*
 * Room data-access code for the `location` table: it inserts one LocationModel at a time, deletes
 * every row for a task id, and reads rows back either for one task in ascending id order or for
 * the whole table. The constructor builds the insert adapter and the delete statement once on the
 * given database, and the methods reuse them. Writes run inside a
 * begin/setTransactionSuccessful/endTransaction block. The read and delete methods close or
 * release what they acquire in finally blocks. Both reads turn rows into LocationModel objects
 * with the same column-by-column mapping, which keeps SQL NULLs as Java nulls.
 */
package com.brilaro.myrai_apppartner.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationDao_Impl implements LocationDao {
   /**
    * Every statement, query and transaction goes through this one database.
    */
   private final RoomDatabase __db;
   /**
    * Built once in the constructor and reused for every insert.
    */
   private final EntityInsertionAdapter<LocationModel> __insertionAdapterOfLocationModel;
   /**
    * One reusable DELETE statement; each call must pair acquire with release.
    */
   private final SharedSQLiteStatement __preparedStmtOfDelete;

   public LocationDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfLocationModel = new EntityInsertionAdapter<LocationModel>(__db) {
         public String createQuery() {
            // nullif(?, 0) writes NULL when the id is 0, so an unsaved model with id 0 gets its id
            // from the table definition. INSERT OR ABORT makes a constraint conflict abort the
            // statement with an exception.
            return "INSERT OR ABORT INTO `location` (`id`,`taskid`,`staffid`,`latitude`,`longitude`,`time`,`alt`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
         }

         public void bind(SupportSQLiteStatement stmt, LocationModel value) {
            // Placeholders 1 to 7 follow the column order of the INSERT. The id is bound with no
            // null check, while each field after it is checked first.
            stmt.bindLong(1, value.getId());
            if (value.getTaskId() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getTaskId());
            }

            if (value.getStaffId() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getStaffId());
            }

            // Latitude, longitude and alt are boxed Doubles, so a null has to be bound as NULL
            // rather than unboxed into bindDouble.
            if (value.getLatitude() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindDouble(4, value.getLatitude());
            }

            if (value.getLongitude() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindDouble(5, value.getLongitude());
            }

            if (value.getTime() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getTime());
            }

            if (value.getAlt() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindDouble(7, value.getAlt());
            }

         }
      };
      this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
         public String createQuery() {
            return "DELETE FROM location WHERE taskid = ?";
         }
      };
   }

   public void insertLocationData(final LocationModel locationModel) {
      // Throws if called inside a coroutine-suspending Room transaction, where this blocking call
      // is not allowed.
      this.__db.assertNotSuspendingTransaction();
      // endTransaction in the finally block commits only if setTransactionSuccessful was reached.
      // If insert throws, the transaction is rolled back.
      this.__db.beginTransaction();

      try {
         this.__insertionAdapterOfLocationModel.insert(locationModel);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   public void delete(final String taskId) {
      this.__db.assertNotSuspendingTransaction();
      // The shared statement must go back through release in the finally block so the next delete
      // can reuse it.
      SupportSQLiteStatement _stmt = this.__preparedStmtOfDelete.acquire();
      // A null taskId binds NULL, and `taskid = NULL` never matches in SQL, so nothing is deleted.
      if (taskId == null) {
         _stmt.bindNull(1);
      } else {
         _stmt.bindString(1, taskId);
      }

      this.__db.beginTransaction();

      try {
         // The count of deleted rows is ignored.
         _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         // Runs after endTransaction, so the statement is returned even when the delete threw.
         this.__preparedStmtOfDelete.release(_stmt);
      }

   }

   public List<LocationModel> getLocationData(final String taskId) {
      // Takes a pooled query with one argument. Rows come back in ascending id order. A null
      // taskId matches no rows and gives an empty list.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location WHERE taskid = ? order by id asc", 1);
      if (taskId == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, taskId);
      }

      this.__db.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      List<LocationModel> _list;
      try {
         // Column positions are looked up by name once, before the loop. A missing column throws
         // here, before any row is read.
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskid");
         int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staffid");
         int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
         int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
         int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
         int _cursorIndexOfAlt = CursorUtil.getColumnIndexOrThrow(_cursor, "alt");
         // Sized to the row count. With zero rows the method returns an empty list, not null.
         List<LocationModel> _result = new ArrayList<>(_cursor.getCount());

         while(_cursor.moveToNext()) {
            int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            String _tmpTaskId;
            // Each nullable column is checked with isNull before its getter, so a stored NULL
            // stays null. What the getter would return for NULL does not matter.
            if (_cursor.isNull(_cursorIndexOfTaskId)) {
               _tmpTaskId = null;
            } else {
               _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
            }

            String _tmpStaffId;
            if (_cursor.isNull(_cursorIndexOfStaffId)) {
               _tmpStaffId = null;
            } else {
               _tmpStaffId = _cursor.getString(_cursorIndexOfStaffId);
            }

            Double _tmpLatitude;
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
               _tmpLatitude = null;
            } else {
               _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            }

            Double _tmpLongitude;
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
               _tmpLongitude = null;
            } else {
               _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            }

            String _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
               _tmpTime = null;
            } else {
               _tmpTime = _cursor.getString(_cursorIndexOfTime);
            }

            Double _tmpAlt;
            if (_cursor.isNull(_cursorIndexOfAlt)) {
               _tmpAlt = null;
            } else {
               _tmpAlt = _cursor.getDouble(_cursorIndexOfAlt);
            }

            // The arguments must stay in the LocationModel constructor's parameter order: id,
            // task, staff, latitude, longitude, time, alt.
            LocationModel _item = new LocationModel(_tmpId, _tmpTaskId, _tmpStaffId, _tmpLatitude, _tmpLongitude, _tmpTime, _tmpAlt);
            _result.add(_item);
         }

         _list = _result;
      } finally {
         // Closes the cursor and returns the query to its pool even if mapping a row throws.
         _cursor.close();
         _statement.release();
      }

      return _list;
   }

   public List<LocationModel> getAllLocationData() {
      // No arguments and no ORDER BY, so the rows come in whatever order SQLite returns them.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location", 0);
      this.__db.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      List<LocationModel> _list;
      try {
         // Same name-based index lookup and per-row mapping as the per-task query above. Any
         // change to the columns must be made in both places.
         int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
         int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskid");
         int _cursorIndexOfStaffId = CursorUtil.getColumnIndexOrThrow(_cursor, "staffid");
         int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
         int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
         int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
         int _cursorIndexOfAlt = CursorUtil.getColumnIndexOrThrow(_cursor, "alt");
         List<LocationModel> _result = new ArrayList<>(_cursor.getCount());

         while(_cursor.moveToNext()) {
            int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            String _tmpTaskId;
            if (_cursor.isNull(_cursorIndexOfTaskId)) {
               _tmpTaskId = null;
            } else {
               _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
            }

            String _tmpStaffId;
            if (_cursor.isNull(_cursorIndexOfStaffId)) {
               _tmpStaffId = null;
            } else {
               _tmpStaffId = _cursor.getString(_cursorIndexOfStaffId);
            }

            Double _tmpLatitude;
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
               _tmpLatitude = null;
            } else {
               _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            }

            Double _tmpLongitude;
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
               _tmpLongitude = null;
            } else {
               _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            }

            String _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
               _tmpTime = null;
            } else {
               _tmpTime = _cursor.getString(_cursorIndexOfTime);
            }

            Double _tmpAlt;
            if (_cursor.isNull(_cursorIndexOfAlt)) {
               _tmpAlt = null;
            } else {
               _tmpAlt = _cursor.getDouble(_cursorIndexOfAlt);
            }

            LocationModel _item = new LocationModel(_tmpId, _tmpTaskId, _tmpStaffId, _tmpLatitude, _tmpLongitude, _tmpTime, _tmpAlt);
            _result.add(_item);
         }

         _list = _result;
      } finally {
         _cursor.close();
         _statement.release();
      }

      return _list;
   }

   public static List<Class<?>> getRequiredConverters() {
      // No type converters are needed, because every column maps to a built-in SQLite type.
      return Collections.emptyList();
   }
}
