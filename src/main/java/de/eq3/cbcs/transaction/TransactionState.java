package de.eq3.cbcs.transaction;

/**
 * The life cycle of a {@link Transaction}.
 */
public enum TransactionState {
    /** Created and queued, no task started yet. */
    Initialized,
    /** Started; optional tasks are skipped. */
    ExecutingNormalTasks,
    /** Started; a task enabled the optional tasks that follow it. */
    ExecutingOptionalTasks,
    /** A task failed; only mandatory tasks are still executed. */
    Aborting,
    /** All tasks executed. */
    Finished,
    /** All mandatory tasks executed after an abort. */
    Aborted
}
