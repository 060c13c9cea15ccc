/*
 * Implements CountryDao on top of a Room database for the `countries` table, covering batch
 * upserts, delete by id, and reads that turn each row into a CountryDBO. Writes go through two
 * adapters built once in the constructor. Each write runs inside its own transaction, so a failure
 * leaves the table unchanged. Reads take a pooled statement, run it on __db and look up each
 * column's index once by name. They then pass every column of a row to the ten-argument CountryDBO
 * constructor, and close the cursor and release the statement in finally blocks.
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

import com.evvonia.nativeandroid.database.dbo.CountryDBO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every method here blocks the calling thread on __db; none is suspending or returns an observable
 * result.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CountryDao_Impl implements CountryDao {
  // Database shared by both adapters and both queries; every transaction and read in this class
  // runs against it.
  private final RoomDatabase __db;

  // Holds the insert SQL and its binder; the adapter compiles the statement once and reuses it for
  // later inserts.
  private final EntityInsertionAdapter<CountryDBO> __insertionAdapterOfCountryDBO;

  // Removes rows by id only; the other fields of the CountryDBO passed in play no part in which
  // row is deleted.
  private final EntityDeletionOrUpdateAdapter<CountryDBO> __deletionAdapterOfCountryDBO;

  public CountryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCountryDBO = new EntityInsertionAdapter<CountryDBO>(__db) {
      @Override
      public String createQuery() {
        // On a uniqueness conflict SQLite drops the old row and inserts this one, so re-inserting
        // a country with an existing key overwrites all ten columns instead of failing. The column
        // order here sets the bind positions 1 to 10 used in bind().
        return "INSERT OR REPLACE INTO `countries` (`id`,`name`,`active`,`iso_country_code`,`country_code`,`un_country_code`,`phone_calling_code`,`locale`,`currency_code`,`image_resource`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CountryDBO value) {
        // Positions follow the column list: 1 is id, 2 name, 3 active, and so on up to 10 for
        // image_resource. Reordering one list without the other puts values into the wrong
        // columns.
        stmt.bindLong(1, value.getId());
        // Each nullable string binds SQL NULL explicitly, because bindString rejects a null value.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // active is an int and is stored as an integer as is, with no conversion.
        stmt.bindLong(3, value.getActive());
        if (value.getIsoCountryCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIsoCountryCode());
        }
        if (value.getCountryCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCountryCode());
        }
        if (value.getUnCountryCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUnCountryCode());
        }
        if (value.getPhoneCallingCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPhoneCallingCode());
        }
        if (value.getLocale() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLocale());
        }
        if (value.getCurrencyCode() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCurrencyCode());
        }
        if (value.getImageResource() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getImageResource());
        }
      }
    };
    this.__deletionAdapterOfCountryDBO = new EntityDeletionOrUpdateAdapter<CountryDBO>(__db) {
      @Override
      public String createQuery() {
        // Only the id parameter is bound, so deleting a country whose id is not in the table
        // removes nothing and raises no error.
        return "DELETE FROM `countries` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CountryDBO value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insertAll(final ArrayList<CountryDBO> countries) {
    // Fails fast if a suspending transaction is open on this database, because a blocking DAO call
    // must not run inside one.
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list. For three countries the adapter runs the insert three
    // times; if the second throws, setTransactionSuccessful is skipped and endTransaction rolls
    // back the first as well. An empty list commits an empty transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCountryDBO.insert(countries);
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure alike, and commits only if setTransactionSuccessful was
      // reached.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final CountryDBO country) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of deleted rows, but it is dropped here, so callers cannot tell
      // whether the country existed.
      __deletionAdapterOfCountryDBO.handle(country);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CountryDBO> getAll() {
    final String _sql = "SELECT * FROM countries";
    // Takes a pooled statement with zero argument slots; it must be released after use, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first; null means the query cannot be
    // cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop; a missing column throws here
      // instead of reading the wrong field later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfIsoCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "iso_country_code");
      final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
      final int _cursorIndexOfUnCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "un_country_code");
      final int _cursorIndexOfPhoneCallingCode = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_calling_code");
      final int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "locale");
      final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
      final int _cursorIndexOfImageResource = CursorUtil.getColumnIndexOrThrow(_cursor, "image_resource");
      // The list is sized to the row count, so an empty table yields an empty list, never null.
      final List<CountryDBO> _result = new ArrayList<CountryDBO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CountryDBO _item;
        final int _tmpId;
        // id and active are read directly as ints with no null check, while each string column
        // below is tested with isNull so that SQL NULL becomes Java null.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpActive;
        _tmpActive = _cursor.getInt(_cursorIndexOfActive);
        final String _tmpIsoCountryCode;
        if (_cursor.isNull(_cursorIndexOfIsoCountryCode)) {
          _tmpIsoCountryCode = null;
        } else {
          _tmpIsoCountryCode = _cursor.getString(_cursorIndexOfIsoCountryCode);
        }
        final String _tmpCountryCode;
        if (_cursor.isNull(_cursorIndexOfCountryCode)) {
          _tmpCountryCode = null;
        } else {
          _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
        }
        final String _tmpUnCountryCode;
        if (_cursor.isNull(_cursorIndexOfUnCountryCode)) {
          _tmpUnCountryCode = null;
        } else {
          _tmpUnCountryCode = _cursor.getString(_cursorIndexOfUnCountryCode);
        }
        final String _tmpPhoneCallingCode;
        if (_cursor.isNull(_cursorIndexOfPhoneCallingCode)) {
          _tmpPhoneCallingCode = null;
        } else {
          _tmpPhoneCallingCode = _cursor.getString(_cursorIndexOfPhoneCallingCode);
        }
        final String _tmpLocale;
        if (_cursor.isNull(_cursorIndexOfLocale)) {
          _tmpLocale = null;
        } else {
          _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
        }
        final String _tmpCurrencyCode;
        if (_cursor.isNull(_cursorIndexOfCurrencyCode)) {
          _tmpCurrencyCode = null;
        } else {
          _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        }
        final String _tmpImageResource;
        if (_cursor.isNull(_cursorIndexOfImageResource)) {
          _tmpImageResource = null;
        } else {
          _tmpImageResource = _cursor.getString(_cursorIndexOfImageResource);
        }
        // The argument order must match the CountryDBO constructor, which follows the same column
        // order as the insert.
        _item = new CountryDBO(_tmpId,_tmpName,_tmpActive,_tmpIsoCountryCode,_tmpCountryCode,_tmpUnCountryCode,_tmpPhoneCallingCode,_tmpLocale,_tmpCurrencyCode,_tmpImageResource);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both return and exception, so neither the cursor nor the pooled statement is left
      // open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CountryDBO queryById(final int countryId) {
    final String _sql = "SELECT * FROM countries WHERE id = ?";
    // One argument slot, filled at position 1 with countryId just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, countryId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfIsoCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "iso_country_code");
      final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
      final int _cursorIndexOfUnCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "un_country_code");
      final int _cursorIndexOfPhoneCallingCode = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_calling_code");
      final int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "locale");
      final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
      final int _cursorIndexOfImageResource = CursorUtil.getColumnIndexOrThrow(_cursor, "image_resource");
      final CountryDBO _result;
      // Only the first row is read. If nothing matches, for example queryById(7) when no row has
      // id 7, the method returns null instead of throwing.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpActive;
        _tmpActive = _cursor.getInt(_cursorIndexOfActive);
        final String _tmpIsoCountryCode;
        if (_cursor.isNull(_cursorIndexOfIsoCountryCode)) {
          _tmpIsoCountryCode = null;
        } else {
          _tmpIsoCountryCode = _cursor.getString(_cursorIndexOfIsoCountryCode);
        }
        final String _tmpCountryCode;
        if (_cursor.isNull(_cursorIndexOfCountryCode)) {
          _tmpCountryCode = null;
        } else {
          _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
        }
        final String _tmpUnCountryCode;
        if (_cursor.isNull(_cursorIndexOfUnCountryCode)) {
          _tmpUnCountryCode = null;
        } else {
          _tmpUnCountryCode = _cursor.getString(_cursorIndexOfUnCountryCode);
        }
        final String _tmpPhoneCallingCode;
        if (_cursor.isNull(_cursorIndexOfPhoneCallingCode)) {
          _tmpPhoneCallingCode = null;
        } else {
          _tmpPhoneCallingCode = _cursor.getString(_cursorIndexOfPhoneCallingCode);
        }
        final String _tmpLocale;
        if (_cursor.isNull(_cursorIndexOfLocale)) {
          _tmpLocale = null;
        } else {
          _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
        }
        final String _tmpCurrencyCode;
        if (_cursor.isNull(_cursorIndexOfCurrencyCode)) {
          _tmpCurrencyCode = null;
        } else {
          _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        }
        final String _tmpImageResource;
        if (_cursor.isNull(_cursorIndexOfImageResource)) {
          _tmpImageResource = null;
        } else {
          _tmpImageResource = _cursor.getString(_cursorIndexOfImageResource);
        }
        _result = new CountryDBO(_tmpId,_tmpName,_tmpActive,_tmpIsoCountryCode,_tmpCountryCode,_tmpUnCountryCode,_tmpPhoneCallingCode,_tmpLocale,_tmpCurrencyCode,_tmpImageResource);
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
    // No type converters are needed, because every column maps directly to an int or a String.
    return Collections.emptyList();
  }
}
