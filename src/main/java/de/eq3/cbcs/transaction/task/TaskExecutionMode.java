package de.eq3.cbcs.transaction.task;

/**
 * When a task of a transaction is executed.
 */
public enum TaskExecutionMode {
    /** Executed unless the transaction is aborting. */
    Normal,
    /** Executed only if a preceding task enabled optional tasks. */
    Optional,
    /** Executed always, also when the transaction is aborting. */
    Mandatory
}
