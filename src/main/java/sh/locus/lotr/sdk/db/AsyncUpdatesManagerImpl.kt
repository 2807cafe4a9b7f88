/*
 * Collects outgoing status, transaction and checklist updates in memory as PendingUpdate rows,
 * then stores them together and starts an sdk sync. Each add method builds the URL from ApiConfig
 * and the user's clientId. It serializes a request body with jsonParser, tags the row with a
 * numeric type and a buildKey key, and returns this so calls can be chained. commit ends a chain:
 * it inserts the whole list through the DAO, then syncs right away and falls back to scheduled
 * work.
 */
package sh.locus.lotr.sdk.db

import app.core.DeviceHelper
import app.core.JsonParser
import app.db.PendingUpdate
import logging.EventLogger
import java.util.Date
import sh.locus.lotr.model.ChecklistUpdateRequest
import sh.locus.lotr.model.TaskStatusRequest
import sh.locus.lotr.model.UpdateTransactionEndRequest
import sh.locus.lotr.model.User
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.ApiConfig
import sh.locus.lotr.sdk.AsyncUpdatesManager
import sh.locus.lotr.sdk.EventChecklistParams
import sh.locus.lotr.sdk.LineItemTransactionParams
import sh.locus.lotr.sdk.TaskStatusUpdateParams
import sh.locus.lotr.sdk.TourStatusUpdateParams
import sh.locus.lotr.sdk.VisitStatusUpdateParams
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.logging.LotrSdkEventType
import sh.locus.lotr.sdk.sync.SyncManager

/**
 * The user's clientId prefixes every URL and every pending update key built here.
 */
internal class AsyncUpdatesManagerImpl(
    private val asyncUpdateDao: AsyncUpdateDao,
    private val syncWorkManager: SyncManager,
    private val jsonParser: JsonParser,
    private val user: User
) : AsyncUpdatesManager {

    /**
     * Locally held pending updates. Pending updates are held locally, and then committed by
     * storing them in a batch in the sdk database.
     */
    private val pendingUpdates = mutableListOf<PendingUpdate>()

    /**
     * Runs an sdk sync right away. If it fails or the auth data is missing, the sync work
     * is scheduled instead.
     */
    private fun triggerSync() {
        // blockingFirst holds the calling thread until the first result arrives. Errors other than
        // NetworkAuthDataMissingException are not caught here and propagate out of triggerSync.
        try {
            val syncSuccessful = syncWorkManager.createSyncObservable().blockingFirst()
            // A false result only schedules work; nothing here removes the rows that were just
            // inserted.
            if (!syncSuccessful) {
                EventLogger.log("Failed to sync after inserting status updates, scheduling work")
                syncWorkManager.scheduleSync(30)
            }
        } catch (ex: NetworkAuthDataMissingException) {
            EventLogger.log(
                "NetworkAuthDataMissingException after inserting status updates, scheduling work",
                LotrSdkEventType.WARNING
            )
            syncWorkManager.scheduleSync()
        }
    }

    /**
     * Stores the pending updates in the database and triggers sync
     */
    private fun flushAndSync() {
        // The batch is inserted before triggerSync runs, so every row exists in the database
        // before any sync starts.
        asyncUpdateDao.insertAll(pendingUpdates)
        triggerSync()
    }

    /**
     * Visit status uses type 2 with a task key (pendingType 1): clientId c1 and taskId t9 give
     * "c1/t9". The visitId appears only in the URL.
     */
    override fun addVisitStatusUpdate(visitStatusUpdateParams: VisitStatusUpdateParams): AsyncUpdatesManager {
        val updateVisitStatusUrl = ApiConfig.visitStatusUrl(user.clientId, visitStatusUpdateParams.taskId, visitStatusUpdateParams.visitId)
        // Null checklist values become an empty map, and the trigger time is the moment this
        // method runs, not the later commit.
        val updateVisitStatusRequest = VisitStatusRequest()
            .checklistValues(visitStatusUpdateParams.checklistValues ?: mapOf())
            .status(visitStatusUpdateParams.status)
            .triggerTime(Date())

        pendingUpdates.add(
            PendingUpdate(
                2,
                updateVisitStatusUrl,
                AsyncUpdateDao.buildKey(user.clientId, visitStatusUpdateParams.taskId, 1),
                jsonParser.toJson(updateVisitStatusRequest)
            )
        )

        return this
    }

    /**
     * Type 9 carries only a trigger time; its key again comes from the task, so visitId affects
     * only the URL.
     */
    override fun addVisitTransactionEndUpdate(taskId: String, visitId: String): AsyncUpdatesManager {
        val visitTransactionEndUrl = ApiConfig.visitTransactionEndUrl(user.clientId, taskId, visitId)
        val transactionEndRequest = UpdateTransactionEndRequest()
            .triggerTime(Date())

        pendingUpdates.add(
            PendingUpdate(
                9,
                visitTransactionEndUrl,
                AsyncUpdateDao.buildKey(user.clientId, taskId, 1),
                jsonParser.toJson(transactionEndRequest)
            )
        )

        return this
    }

    /**
     * Task status uses type 1 with the same task key as the visit updates, so for task t9 both
     * land under "c1/t9".
     */
    override fun addTaskStatusUpdate(taskStatusUpdateParams: TaskStatusUpdateParams): AsyncUpdatesManager {
        val updateTaskStatusUrl = ApiConfig.taskStatusUrl(user.clientId, taskStatusUpdateParams.taskId)
        val updateTaskStatusRequest = TaskStatusRequest()
            .checklistValues(taskStatusUpdateParams.checklistValues ?: mapOf())
            .status(taskStatusUpdateParams.status)
            .triggerTime(Date())

        pendingUpdates.add(
            PendingUpdate(
                1,
                updateTaskStatusUrl,
                AsyncUpdateDao.buildKey(user.clientId, taskStatusUpdateParams.taskId, 1),
                jsonParser.toJson(updateTaskStatusRequest)
            )
        )

        return this
    }

    /**
     * Type 3; the body comes ready-made from the params, so unlike the other add methods no
     * trigger time is set here.
     */
    override fun addLineItemTransaction(lineItemTransactionParams: LineItemTransactionParams): AsyncUpdatesManager {
        val lineItemTransactionUrl = ApiConfig.visitLineItemTransactionUrl(user.clientId, lineItemTransactionParams.taskId, lineItemTransactionParams.visitId)

        pendingUpdates.add(
            PendingUpdate(
                3,
                lineItemTransactionUrl,
                AsyncUpdateDao.buildKey(user.clientId, lineItemTransactionParams.taskId, 1),
                jsonParser.toJson(lineItemTransactionParams.updateLineItemTransactionRequest)
            )
        )

        return this
    }

    /**
     * Tour updates use type 8 with a VisitStatusRequest body. They are the only ones keyed by
     * tourId with pendingType 2: clientId c1 and tourId r5 give "c1/tour/r5".
     */
    override fun addTourStatusUpdate(tourStatusUpdateParams: TourStatusUpdateParams): AsyncUpdatesManager {
        val updateTourStatusUrl = ApiConfig.tourVisitStatusUrl(user.clientId, tourStatusUpdateParams.tourId, tourStatusUpdateParams.visitId)
        val updateTourStatusRequest = VisitStatusRequest()
            .status(tourStatusUpdateParams.status)
            .checklistValues(tourStatusUpdateParams.checklistValues ?: mapOf())
            .triggerTime(Date())

        pendingUpdates.add(
            PendingUpdate(
                8,
                updateTourStatusUrl,
                AsyncUpdateDao.buildKey(user.clientId, tourStatusUpdateParams.tourId, 2),
                jsonParser.toJson(updateTourStatusRequest)
            )
        )

        return this
    }

    @Suppress("MagicNumber")
    override fun addEventChecklist(triggerType: ChecklistUpdateRequest.TriggerTypeEnum, eventChecklistParams: EventChecklistParams): AsyncUpdatesManager {
        val visitChecklistUrl = ApiConfig.visitChecklistUrl(user.clientId, eventChecklistParams.taskId, eventChecklistParams.visitId)
        val checklistRequest = ChecklistUpdateRequest()
            .triggerType(triggerType)
            .checklistValues(eventChecklistParams.checklistValues ?: mapOf())
            .triggerTime(Date())

        // SLA breach checklists use type 11, every other trigger type uses 12
        val pendingUpdateType = when (triggerType) {
            ChecklistUpdateRequest.TriggerTypeEnum.SLA_BREACH -> 11
            else -> 12
        }

        // Both checklist types share the task key, so an SLA_BREACH checklist (11) and any other
        // (12) for task t9 land under "c1/t9".
        pendingUpdates.add(
            PendingUpdate(
                pendingUpdateType,
                visitChecklistUrl,
                AsyncUpdateDao.buildKey(user.clientId, eventChecklistParams.taskId, 1),
                jsonParser.toJson(checklistRequest)
            )
        )

        return this
    }

    /**
     * The DAO insert and the blocking sync wait run inside the block given to
     * DeviceHelper.runInBackground, not directly in commit. Only updates already added to the list
     * are stored.
     */
    override fun commit() {
        DeviceHelper.runInBackground {
            flushAndSync()
        }
    }
}
