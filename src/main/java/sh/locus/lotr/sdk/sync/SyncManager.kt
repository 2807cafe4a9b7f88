/*
 * Sends the local queue of pending updates to the server and schedules repeat runs through
 * WorkManager. uploadPendingFiles is the single entry point, used by SyncWorker and by the
 * observable from createSyncObservable. Under a process-wide semaphore it first sends queued
 * updates in bulk batches until a short batch shows the queue is empty, then uploads each queued
 * file one at a time. Rows are deleted from AsyncUpdateDao only once sent, so anything left over
 * is tried again on the next run. Errors go to MotionPublishers.errors and EventLogger, and the
 * boolean result tells the caller whether to retry.
 */
package sh.locus.lotr.sdk.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.locus.factories.LotrApi
import app.core.JsonParser
import app.core.PreferencesManager
import app.db.PendingUpdate
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import logging.EventLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import sh.locus.lotr.model.BulkUpdates
import sh.locus.lotr.model.FileUploadResponse
import sh.locus.lotr.model.LocationUpdateRequestWrapper
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.location.MotionPublishers
import sh.locus.lotr.sdk.logging.LotrSdkEventType

/**
 * Every upload blocks the calling thread until the server responds or the call fails.
 */
class SyncManager(
    private val appContext: Context,
    private val preferencesManager: PreferencesManager,
    private val asyncUpdateDao: AsyncUpdateDao,
    private val webService: LotrApi,
    private val publishers: MotionPublishers,
    private val jsonParser: JsonParser
) {
    /**
     * Credentials are resolved when this method is called, so missing network params throw here
     * rather than reaching the subscriber. The upload itself runs only once the observable is
     * subscribed.
     */
    fun createSyncObservable(): Observable<Boolean> {
        val userIdCredentials = preferencesManager.getNetworkParams()?.let {
            AuthParams.splitCombinedUserId(it.combinedUserId)
        } ?: throw NetworkAuthDataMissingException()

        return Observable.fromCallable { syncWithCredentials(userIdCredentials) }
    }

    /**
     * Enqueues a one-off SyncWorker run that waits for a connected network. Because the work has a
     * fixed unique name and uses REPLACE, a new call replaces any existing work under that name,
     * and the delay counts from the latest call. A value of 0 or less skips the delay.
     */
    fun scheduleSync(secondsFromNow: Int = 120) {
        val builder = OneTimeWorkRequest.Builder(SyncWorker::class.java)
        if (secondsFromNow > 0) {
            builder.setInitialDelay(secondsFromNow.toLong(), TimeUnit.SECONDS)
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val work = builder.setConstraints(constraints).build()
        WorkManager.getInstance(appContext)
            .beginUniqueWork("sh.locus.lotr.sdk.sync.SyncWork", ExistingWorkPolicy.REPLACE, work)
            .enqueue()
    }

    /**
     * Will upload any pending location updates and image uploads.
     * @return false if the sync should be retried
     */
    fun uploadPendingFiles(clientId: String, userId: String): Boolean {
        // A caller that cannot get the permit within 30 seconds gets false, which SyncWorker turns
        // into a retry.
        val acquired = syncLock.tryAcquire(30L, TimeUnit.SECONDS)
        if (!acquired) {
            return false
        }
        // The permit is released on every way out, including an unexpected exception.
        try {
            // Keep uploading batches until the last, partial batch has been sent
            do {
                // Each pass sends one batch. A network failure aborts before any files are
                // uploaded, leaving the remaining rows queued.
                val done = try {
                    uploadBulkUpdates(clientId, userId)
                } catch (e: SyncNetworkException) {
                    return false
                }
            } while (!done)
            // File uploads are independent: a failed one stays queued while the loop goes on with
            // the rest, and any failure makes the whole call return false.
            var atLeast1Failure = false
            for (update in asyncUpdateDao.getFileUploads()) {
                val success = try {
                    uploadFile(update)
                } catch (e: Exception) {
                    false
                }
                if (success) {
                    // Rows are deleted one by one as they succeed, so files already confirmed are
                    // not resent if a later one fails.
                    asyncUpdateDao.deleteAll(listOf(update))
                } else {
                    atLeast1Failure = true
                }

                EventLogger.log("Uploaded file ${update.entityId} - $success")
            }
            return !atLeast1Failure
        } finally {
            syncLock.release()
        }
    }

    /**
     * Upload a batch of pending sync jobs.
     * @return true on success and there are no more update to upload, else false
     * @throws SyncNetworkException if the upload failed
     */
    private fun uploadBulkUpdates(clientId: String, userId: String): Boolean {
        val pending: List<PendingUpdate> = asyncUpdateDao.getPending()
        if (pending.isEmpty()) {
            return true
        }
        // Converts each row to a bulk update and strips every U+0000 character from its payload
        // before sending. The warning is logged once per affected update.
        val bulkUpdates = pending.map {
            Thread.sleep(1)
            it.toBulkUpdate()
        }.map {
            if (it.payload.contains('\u0000')) {
                EventLogger.log("Removing null character from payload", LotrSdkEventType.WARNING)
                it.payload = it.payload.replace("\u0000", "")
            }
            it
        }
        val bulkUpdate = BulkUpdates().updates(bulkUpdates)

        // The value of this expression is pending.size < 100. A batch of 100 returns false, so the
        // caller loops for more, while a batch of 37 returns true and ends the loop. Any failure
        // in the block, including a failed location parse, is logged and rethrown as
        // SyncNetworkException. The rows then stay queued, because deleteAll is reached only after
        // the upload and the parse both succeed.
        return try {
            // The upload resolves to a Throwable that is null on success. A non-null one is
            // rethrown so that the catch below handles it.
            val throwable = webService.uploadBulkUpdates(clientId, userId, bulkUpdate).blockingGet()
            if (throwable != null) {
                throw throwable
            }
            // Update the location with the latest sent
            val locationUpdates =
                pending.mapNotNull { if (it.type == 5) it else null }
            if (locationUpdates.isNotEmpty()) {
                val latestLocation =
                    jsonParser.getObjectMapper().readValue(
                        locationUpdates.last().payload,
                        LocationUpdateRequestWrapper::class.java
                    ).location
                publishers.uploadedLocations.onNext(latestLocation)
                preferencesManager.saveLastUploadedLocation(latestLocation)
            }

            asyncUpdateDao.deleteAll(pending)
            pending.size
        } catch (t: Throwable) {
            EventLogger.logError(t, "Failed to upload ${pending.size}")
            throw SyncNetworkException()
        } < 100
    }

    private fun syncWithCredentials(credentials: List<String>): Boolean {
        // Destructures the first two entries. A list with fewer entries throws
        // IndexOutOfBoundsException, which fromCallable delivers to the subscriber as an error.
        val (clientId, userId) = credentials
        return uploadPendingFiles(clientId, userId)
    }

    /**
     * Uploads the file referenced by the given update.
     * @return true if uploaded, or if the file is missing and the update was discarded, else false
     */
    private fun uploadFile(update: PendingUpdate): Boolean {
        // Types 4 and 10 select the task or tour payload class. Any other type throws, which
        // uploadPendingFiles records as a failure, so the row stays queued.
        val fileUploadData = when (update.type) {
            4 -> jsonParser.getObjectMapper().readValue(
                update.payload,
                TaskFileUploadData::class.java
            )
            10 -> jsonParser.getObjectMapper().readValue(
                update.payload,
                TourFileUploadData::class.java
            )
            else -> throw RuntimeException("Unexpected async update type")
        }
        val file = File(fileUploadData.filename)
        // A missing local file can never be uploaded, so the row is deleted and true is returned
        // to stop it from failing every later sync. The error is still sent to subscribers of
        // publishers.errors.
        if (!file.exists()) {
            // Discard
            val msg = describeMissingFile(fileUploadData)
            EventLogger.log(msg, LotrSdkEventType.ERROR)
            publishers.errors.onNext(
                LotrSdkError(
                    RuntimeException(msg),
                    LotrSdkError.Code.SYNC_ERROR
                )
            )
            asyncUpdateDao.deleteAll(listOf(update))
            return true
        }
        // The file is sent as form part "file" under its local name with a wildcard image media
        // type, whatever its actual content.
        val filePart = MultipartBody.Part.createFormData(
            "file",
            file.name,
            file.asRequestBody("image/*".toMediaTypeOrNull())
        )
        return try {
            EventLogger.log("Uploading file ${update.entityId} ${fileUploadData.filenameOnServer}")
            val response = postFileUpload(update.type, fileUploadData, filePart)
            // Only a SUCCESS status counts. Any other status returns false and keeps the row for
            // the next sync without publishing an error.
            response.status == FileUploadResponse.StatusEnum.SUCCESS
        } catch (e: Exception) {
            // On any error, at least attempt to upload the file later.
            publishers.errors.onNext(
                LotrSdkError(e, LotrSdkError.Code.SYNC_ERROR)
            )
            EventLogger.log(
                "Failed to upload file ${update.entityId} ${fileUploadData.filenameOnServer}",
                LotrSdkEventType.ERROR
            )
            false
        }
    }

    /**
     * Picks the message by the concrete class of the payload. The last branch covers any other
     * FileUploadData subtype.
     */
    private fun describeMissingFile(fileUploadData: FileUploadData): String {
        return if (fileUploadData is TaskFileUploadData) {
            "File missing for task ${fileUploadData.taskId} - ${fileUploadData.filenameOnServer}"
        } else if (fileUploadData is TourFileUploadData) {
            "File missing for tour ${fileUploadData.tourId} - ${fileUploadData.filenameOnServer}"
        } else {
            "File missing ${fileUploadData.filenameOnServer}"
        }
    }

    private fun postFileUpload(
        updateType: Int,
        fileUploadData: FileUploadData,
        filePart: MultipartBody.Part
    ): FileUploadResponse {
        // Dispatches on the same type codes as uploadFile, which selected the matching payload
        // class, so each cast lines up. blockingFirst waits for the first response and throws if
        // the stream errors.
        return when (updateType) {
            4 -> {
                val data = fileUploadData as TaskFileUploadData
                webService.uploadTaskFile(
                    data.clientId,
                    data.taskId,
                    data.filenameOnServer,
                    filePart
                ).blockingFirst()
            }
            10 -> {
                val data = fileUploadData as TourFileUploadData
                webService.uploadTourFile(
                    data.clientId,
                    data.tourId,
                    data.filenameOnServer,
                    filePart
                ).blockingFirst()
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Wrapper exception to distinguish network failures from unexpected ones.
     */
    class SyncNetworkException : Exception("Network error in SyncWork")

    companion object {
        /**
         * Held in the companion object, so this single permit is shared by every SyncManager in
         * the process rather than held per instance.
         */
        private val syncLock = Semaphore(1)
    }
}
