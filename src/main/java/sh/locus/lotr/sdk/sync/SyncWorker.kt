/*
 * Runs one background sync for the saved user and keeps it repeating. A successful run schedules
 * the next one, while a failed run asks WorkManager to retry.
 */
package sh.locus.lotr.sdk.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.PreferencesManager
import javax.inject.Inject
import logging.EventLogger
import sh.locus.lotr.sdk.LotrSdkImpl

internal class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    @Inject
    lateinit var syncWorkManager: SyncManager

    @Inject
    lateinit var preferencesManager: PreferencesManager

    override fun doWork(): Result {
        val component = LotrSdkImpl.getInstance(applicationContext).component
        // Fields are injected here rather than through the constructor, so they can only be used
        // after this line.
        component.injectSyncWorker(this)

        // Without a saved user, the work ends successfully and no further sync is scheduled.
        val user = preferencesManager.getUser() ?: return Result.success()
        val clientId = user.clientId
        val userId = user.userId

        val success = syncWorkManager.uploadPendingFiles(clientId, userId)

        if (success) {
            syncWorkManager.scheduleSync()
            return Result.success()
        } else {
            EventLogger.log("Sync failed, will retry")
            return Result.retry()
        }
    }
}
