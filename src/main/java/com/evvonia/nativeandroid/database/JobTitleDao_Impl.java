/*
 * Implements JobTitleDao for the `job_titles` table. Insert and delete adapters are built once in
 * the constructor, and each write runs in its own transaction so a failure rolls the table back.
 * Reads resolve column indexes by name and build one JobTitleDBO per row from five columns. The
 * cursor and the pooled statement are released in finally blocks.
 */
package com.evvonia.nativeandroid.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvonia.nativeandroid.database.dbo.JobTitleDBO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every method here blocks the calling thread on __db.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JobTitleDao_Impl implements JobTitleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<JobTitleDBO> __insertionAdapterOfJobTitleDBO;

  private final EntityDeletionOrUpdateAdapter<JobTitleDBO> __deletionAdapterOfJobTitleDBO;

  public JobTitleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfJobTitleDBO = new EntityInsertionAdapter<JobTitleDBO>(__db) {
      @Override
      public String createQuery() {
        // A uniqueness conflict replaces the existing row. The five columns listed here give bind
        // positions 1 to 5, which bind() must follow.
        return "INSERT OR REPLACE INTO `job_titles` (`id`,`string_resource`,`department_id`,`position`,`access_level`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JobTitleDBO value) {
        stmt.bindLong(1, value.getId());
        // Only string_resource can be null; department id, position and access level are ints
        // bound directly with bindLong.
        if (value.getStringResource() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStringResource());
        }
        stmt.bindLong(3, value.getDepartmentID());
        stmt.bindLong(4, value.getPosition());
        stmt.bindLong(5, value.getAccessLevel());
      }
    };
    this.__deletionAdapterOfJobTitleDBO = new EntityDeletionOrUpdateAdapter<JobTitleDBO>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so a title whose id is absent deletes nothing.
        return "DELETE FROM `job_titles` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JobTitleDBO value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insertAll(final ArrayList<JobTitleDBO> jobTitles) {
    __db.assertNotSuspendingTransaction();
    // All titles are inserted in one transaction, so any failing insert rolls back the whole list.
    // An empty list changes nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfJobTitleDBO.insert(jobTitles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final JobTitleDBO jobTitle) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded.
      __deletionAdapterOfJobTitleDBO.handle(jobTitle);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<JobTitleDBO> getAll() {
    final String _sql = "SELECT * FROM job_titles";
    // Pooled statement with zero arguments; the finally block releases it after closing the
    // cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once before reading rows; a missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStringResource = CursorUtil.getColumnIndexOrThrow(_cursor, "string_resource");
      final int _cursorIndexOfDepartmentID = CursorUtil.getColumnIndexOrThrow(_cursor, "department_id");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "access_level");
      // Sized to the row count; an empty table gives an empty list, not null.
      final List<JobTitleDBO> _result = new ArrayList<JobTitleDBO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JobTitleDBO _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpStringResource;
        if (_cursor.isNull(_cursorIndexOfStringResource)) {
          _tmpStringResource = null;
        } else {
          _tmpStringResource = _cursor.getString(_cursorIndexOfStringResource);
        }
        final int _tmpDepartmentID;
        _tmpDepartmentID = _cursor.getInt(_cursorIndexOfDepartmentID);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final int _tmpAccessLevel;
        _tmpAccessLevel = _cursor.getInt(_cursorIndexOfAccessLevel);
        // The arguments follow column order: id, string_resource, department_id, position,
        // access_level.
        _item = new JobTitleDBO(_tmpId,_tmpStringResource,_tmpDepartmentID,_tmpPosition,_tmpAccessLevel);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public JobTitleDBO getJobTitleById(final int titleId) {
    final String _sql = "SELECT * FROM job_titles WHERE id = ?";
    // One slot, bound to titleId at position 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, titleId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStringResource = CursorUtil.getColumnIndexOrThrow(_cursor, "string_resource");
      final int _cursorIndexOfDepartmentID = CursorUtil.getColumnIndexOrThrow(_cursor, "department_id");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "access_level");
      final JobTitleDBO _result;
      // Reads the first row only; getJobTitleById(3) with no row 3 returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpStringResource;
        if (_cursor.isNull(_cursorIndexOfStringResource)) {
          _tmpStringResource = null;
        } else {
          _tmpStringResource = _cursor.getString(_cursorIndexOfStringResource);
        }
        final int _tmpDepartmentID;
        _tmpDepartmentID = _cursor.getInt(_cursorIndexOfDepartmentID);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final int _tmpAccessLevel;
        _tmpAccessLevel = _cursor.getInt(_cursorIndexOfAccessLevel);
        _result = new JobTitleDBO(_tmpId,_tmpStringResource,_tmpDepartmentID,_tmpPosition,_tmpAccessLevel);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // Columns are only ints and Strings, so no type converters are required.
    return Collections.emptyList();
  }
}
