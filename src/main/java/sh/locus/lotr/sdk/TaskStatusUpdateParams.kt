/*
 * Names a task, its new status and its optional checklist values.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.TaskStatusRequest

data class TaskStatusUpdateParams(
    val taskId: String,
    val status: TaskStatusRequest.StatusEnum,
    val checklistValues: Map<String, String>?
)
