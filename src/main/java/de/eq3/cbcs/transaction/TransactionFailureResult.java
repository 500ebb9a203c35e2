package de.eq3.cbcs.transaction;

/**
 * Why the transaction manager aborted a transaction on its own; it is handed to the transaction as the
 * result value of the aborted task.
 */
public enum TransactionFailureResult {
    /** The transaction was not started within its time to live. */
    TRANSACTION_EXPIRED,
    /** The transaction manager was cleaned up (e.g. the access point was removed). */
    TRANSACTION_MANAGER_CLEAN_UP
}
