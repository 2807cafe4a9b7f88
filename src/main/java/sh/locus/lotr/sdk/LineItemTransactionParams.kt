/*
 * Pairs a task and visit with the line-item transaction request to apply.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.UpdateLineItemTransactionRequest

data class LineItemTransactionParams (
    val taskId: String,
    val visitId: String,
    val updateLineItemTransactionRequest: UpdateLineItemTransactionRequest
        )
