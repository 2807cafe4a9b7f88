/*
 * Declares the storage operations for pending updates. The manager fills them through insertAll,
 * one batch per commit, and buildKey derives the grouping key that every stored update carries.
 */
package sh.locus.lotr.sdk.db

import app.db.PendingUpdate

/**
 * Data access for the [PendingUpdate] entries of the [LotrSdkDatabase]
 */
interface AsyncUpdateDao {

    fun insertAll(items: List<PendingUpdate>)

    fun insert(update: PendingUpdate)

    fun deleteAll(items: List<PendingUpdate>)

    fun count(): Int

    fun countByEntityId(entityId: String): Int

    fun countFileUploads(): Int

    fun getFileUploads(): List<PendingUpdate>

    fun getPending(): List<PendingUpdate>

    fun clear()

    companion object {
        /**
         * Builds the key that groups pending updates for the same entity.
         * @param clientId the clientId
         * @param entityId the entityId, can be the taskId or tourId for example
         * @param pendingType 2 for a tour entity, otherwise a task entity
         * @return the pending update key
         */
        fun buildKey(clientId: String, entityId: String, pendingType: Int): String {
            // Type 1 and every value other than 2 give the same key, so buildKey("c1", "t9", 1) is
            // "c1/t9" while pendingType 2 gives "c1/tour/t9".
            return when (pendingType) {
                1 -> "$clientId/$entityId"
                2 -> "$clientId/tour/$entityId"
                else -> "$clientId/$entityId"
            }
        }
    }
}
