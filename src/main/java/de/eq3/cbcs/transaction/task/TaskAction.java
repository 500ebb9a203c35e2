package de.eq3.cbcs.transaction.task;

/**
 * What the transaction manager does after a task result.
 */
public enum TaskAction {
    /** The task is done; go on with the next task. */
    Finish,
    /** The task is done; the optional tasks that follow are executed too. */
    EnableOptionalTasks,
    /** Execute the task again if it has retries left, otherwise abort the transaction. */
    Retry,
    /** Abort the transaction; only mandatory tasks are still executed. */
    AbortTransaction,
    /** Abort the transaction because its target is unreachable. */
    DiscardRelatedTransactions,
    /** The task is not finished yet; keep waiting for further responses. */
    Continue,
    /** The response does not concern the task. */
    Ignore
}
