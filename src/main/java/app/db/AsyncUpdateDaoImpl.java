/*
 * Room-backed store for queued PendingUpdate rows in the AsyncUpdate table. Writes go through
 * three prebuilt statements (insert-or-replace, delete by id and delete all), each run inside its
 * own transaction, so a batch is applied completely or not at all. Reads build a one-off query,
 * map each cursor row to a PendingUpdate by column position, and always close the cursor and
 * release the query in finally. The queries split rows by type: types 4 and 10 are counted and
 * listed apart from every other type.
 */
package app.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sh.locus.lotr.sdk.db.AsyncUpdateDao;

public final class AsyncUpdateDaoImpl implements AsyncUpdateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter insertionAdapter;

  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public AsyncUpdateDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // With insert-or-replace, a row whose id matches an existing one overwrites it instead of
    // failing.
    this.insertionAdapter = new EntityInsertionAdapter<PendingUpdate>(__db) {
      @Override
      protected String createQuery() {
        // The fifth placeholder is wrapped in nullif, so a bound value of 0 is stored as NULL in
        // the id column.
        return "INSERT OR REPLACE INTO `AsyncUpdate` (`type`,`url`,`entityId`,`payload`,`id`,`createdOn`) VALUES (?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PendingUpdate value) {
        stmt.bindLong(1, value.getType());
        stmt.bindString(2, value.getUrl());
        // Only the entityId is checked for null.
        if (value.getEntityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEntityId());
        }
        stmt.bindString(4, value.getPayload());
        // The delete adapter below matches rows on this same id value.
        stmt.bindLong(5, value.getId());
        stmt.bindLong(6, value.getTimestampMillis());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<PendingUpdate>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `AsyncUpdate` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PendingUpdate value) {
        // Binds getId to the id placeholder, matching the value the insert wrote into id.
        stmt.bindLong(1, value.getId());
      }
    };
    // This statement is compiled once and reused; acquire and release in clear bracket each use.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AsyncUpdate";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed, because every column maps to an int, long or String.
   */
  public static List getRequiredConverters() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public void insertAll(final List<PendingUpdate> updateList) {
    // Room asserts that the caller is not inside a coroutine-suspending transaction before doing
    // blocking work.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction; if any row throws, endTransaction runs
      // without setTransactionSuccessful and every row is rolled back.
      insertionAdapter.insert(updateList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final PendingUpdate update) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      insertionAdapter.insert(update);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<PendingUpdate> pendingUpdates) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element inside this transaction; an element with
      // no matching id simply deletes nothing.
      deletionAdapter.handleMultiple(pendingUpdates);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction and released in the outer finally, so it
    // is returned for reuse even if the delete or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(1) from AsyncUpdate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT always yields one row, so the 0 fallback only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countByEntityId(String entityId) {
    final String _sql = "SELECT COUNT(1) from AsyncUpdate WHERE entityId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Counts rows whose entityId equals the given id; rows with a NULL entityId never match.
    _statement.bindString(1, entityId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countFileUploads() {
    // Same count, restricted to types 4 and 10, which is the set getFileUploads returns.
    final String _sql = "SELECT COUNT(1) from AsyncUpdate WHERE type IN (4, 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PendingUpdate> getFileUploads() {
    // Returns only rows of type 4 or 10, with no ORDER BY, so the row order is whatever SQLite
    // yields.
    final String _sql = "SELECT `AsyncUpdate`.`type` AS `type`, `AsyncUpdate`.`url` AS `url`, `AsyncUpdate`.`entityId` AS `entityId`, `AsyncUpdate`.`payload` AS `payload`, `AsyncUpdate`.`id` AS `id`, `AsyncUpdate`.`createdOn` AS `createdOn` from AsyncUpdate WHERE type IN (4, 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are read by position 0 to 5 in select order; the id column at position 4 becomes
      // the id argument.
      final List<PendingUpdate> _result = new ArrayList<PendingUpdate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PendingUpdate _item;
        final int _tmpType;
        _tmpType = _cursor.getInt(0);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(1);
        final String _tmpEntityId;
        // entityId may be NULL, so it is checked before reading; the other columns are read
        // directly.
        if (_cursor.isNull(2)) {
          _tmpEntityId = null;
        } else {
          _tmpEntityId = _cursor.getString(2);
        }
        final String _tmpPayload;
        _tmpPayload = _cursor.getString(3);
        final int _tmpId;
        _tmpId = _cursor.getInt(4);
        final long _tmpTimestampMillis;
        _tmpTimestampMillis = _cursor.getLong(5);
        _item = new PendingUpdate(_tmpType,_tmpUrl,_tmpEntityId,_tmpPayload,_tmpId,_tmpTimestampMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PendingUpdate> getPending() {
    // Returns every type other than 4 and 10, oldest createdOn first, at most 100 rows. A queue of
    // 250 rows therefore needs three reads, with the returned rows deleted in between, to drain.
    final String _sql = "SELECT `AsyncUpdate`.`type` AS `type`, `AsyncUpdate`.`url` AS `url`, `AsyncUpdate`.`entityId` AS `entityId`, `AsyncUpdate`.`payload` AS `payload`, `AsyncUpdate`.`id` AS `id`, `AsyncUpdate`.`createdOn` AS `createdOn` from AsyncUpdate WHERE type NOT IN (4, 10) ORDER BY createdOn LIMIT 100";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<PendingUpdate> _result = new ArrayList<PendingUpdate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PendingUpdate _item;
        final int _tmpType;
        _tmpType = _cursor.getInt(0);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(1);
        final String _tmpEntityId;
        if (_cursor.isNull(2)) {
          _tmpEntityId = null;
        } else {
          _tmpEntityId = _cursor.getString(2);
        }
        final String _tmpPayload;
        _tmpPayload = _cursor.getString(3);
        final int _tmpId;
        _tmpId = _cursor.getInt(4);
        final long _tmpTimestampMillis;
        _tmpTimestampMillis = _cursor.getLong(5);
        _item = new PendingUpdate(_tmpType,_tmpUrl,_tmpEntityId,_tmpPayload,_tmpId,_tmpTimestampMillis);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
