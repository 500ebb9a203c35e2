package de.eq3.cbcs.transaction.task;

/**
 * One step of a {@link de.eq3.cbcs.transaction.Transaction}. The transaction assigns the ID (see
 * {@link de.eq3.cbcs.transaction.IdGenerator}); the transaction manager starts, suspends (before a retry)
 * and finishes the task.
 */
public abstract class Task {

    private int id;

    /** -1: the number of retries has not been set yet. */
    private int remainingRetries = -1;

    private final TaskExecutionMode executionMode;

    protected Task() {
        this(TaskExecutionMode.Normal);
    }

    protected Task(TaskExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TaskExecutionMode getExecutionMode() {
        return executionMode;
    }

    public int getRemainingRetries() {
        return remainingRetries;
    }

    public void setRemainingRetries(int remainingRetries) {
        this.remainingRetries = remainingRetries;
    }

    public void decreaseRemainingRetries() {
        if (remainingRetries > 0) {
            remainingRetries--;
        }
    }

    /**
     * Called by the transaction manager right before the task is executed (also before each retry).
     */
    public void start() {
    }

    /**
     * Called by the transaction manager when the task is to be executed again later (retry).
     */
    public void suspend() {
    }

    /**
     * Called by the transaction manager when the task is done (also when it is skipped).
     */
    public void finish() {
    }
}
