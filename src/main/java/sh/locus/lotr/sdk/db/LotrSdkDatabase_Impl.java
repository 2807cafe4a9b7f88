/*
 * The Room implementation of LotrSdkDatabase, written by hand like app.db.AsyncUpdateDaoImpl;
 * Room.databaseBuilder finds it by this name. It creates the AsyncUpdate table (version 4), opens
 * the database through the configured open-helper factory and hands out one AsyncUpdateDaoImpl.
 */
package sh.locus.lotr.sdk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.AsyncUpdateDaoImpl;

public final class LotrSdkDatabase_Impl extends LotrSdkDatabase {
  /**
   * Marked volatile so that a thread that skips the lock in dao still sees a fully built DAO
   * written by another thread.
   */
  private volatile AsyncUpdateDao _asyncUpdateDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Room compares version 4 with the version stored in the file, and an older file goes through
    // Room's migrations or fallback. The last argument is the identity string that Room records
    // and checks on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // IF NOT EXISTS keeps an existing table and its rows. entityId is the only nullable
        // column, and AUTOINCREMENT assigns id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AsyncUpdate` (`type` INTEGER NOT NULL, `url` TEXT NOT NULL, `entityId` TEXT, `payload` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdOn` INTEGER NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `AsyncUpdate`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Keeps the opened database for the base class and starts change tracking on it before any
        // DAO query runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Reports the schema as valid without inspecting the tables.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "lotr-sdk-async-update-4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // AsyncUpdate is the only table tracked, so observers are told only of writes to it.
    return new InvalidationTracker(this, "AsyncUpdate");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AsyncUpdate`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction in finally rolls the delete back when setTransactionSuccessful was not
      // reached, for example after a failed execSQL.
      super.endTransaction();
    }
  }

  @Override
  public AsyncUpdateDao dao() {
    // Double-checked locking takes the lock only while the DAO is still null, so at most one
    // AsyncUpdateDaoImpl is built per database object.
    if (_asyncUpdateDao == null) {
      synchronized (this) {
        if (_asyncUpdateDao == null) {
          _asyncUpdateDao = new AsyncUpdateDaoImpl(this);
        }
      }
    }
    return _asyncUpdateDao;
  }
}
