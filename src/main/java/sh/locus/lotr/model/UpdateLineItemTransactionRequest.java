/*
 * Body of a line item transaction update, handed in ready-made by the caller.
 */
package sh.locus.lotr.model;

public class UpdateLineItemTransactionRequest {
}
