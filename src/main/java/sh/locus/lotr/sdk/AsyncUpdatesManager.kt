/*
 * Collects visit, task, line-item, tour and event-checklist updates through add methods that each
 * return the manager, so calls chain. commit() closes the chain, and an instance comes from
 * LotrSdkManager.beginAsyncUpdateInsertion().
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.ChecklistUpdateRequest

interface AsyncUpdatesManager {
    fun addVisitStatusUpdate(visitStatusUpdateParams: VisitStatusUpdateParams): AsyncUpdatesManager
    fun addVisitTransactionEndUpdate(taskId: String, visitId: String): AsyncUpdatesManager
    fun addTaskStatusUpdate(taskStatusUpdateParams: TaskStatusUpdateParams): AsyncUpdatesManager
    fun addLineItemTransaction(lineItemTransactionParams: LineItemTransactionParams): AsyncUpdatesManager
    fun addTourStatusUpdate(tourStatusUpdateParams: TourStatusUpdateParams): AsyncUpdatesManager
    fun addEventChecklist(triggerType: ChecklistUpdateRequest.TriggerTypeEnum, eventChecklistParams: EventChecklistParams): AsyncUpdatesManager
    fun commit()
}
