/*
 * Declares the Room database that holds only PendingUpdate rows, with dao() as its single access
 * point, implemented by Room.
 */
package sh.locus.lotr.sdk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.db.PendingUpdate

/**
 * Room refuses to open an existing database whose entity schema changed without this version
 * number changing.
 */
@Database(
    entities = [PendingUpdate::class],
    version = 4
)
/**
 * Top level [RoomDatabase] for the LotrSdk.
 */
abstract class LotrSdkDatabase : RoomDatabase() {
    abstract fun dao(): AsyncUpdateDao
}
