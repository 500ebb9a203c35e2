package de.eq3.cbcs.transaction;

import de.eq3.cbcs.transaction.task.Task;

import io.vertx.core.shareddata.Shareable;

import java.util.List;

/**
 * An ordered list of tasks that a transaction manager executes one after the other. The transaction is
 * stored in a shared map by its ID; each task ID is derived from it (see {@link IdGenerator}).
 */
public abstract class Transaction implements Shareable {

    private final int id;

    private final int priority;

    private final String callerId;

    private final long creationTime;

    private int requestId = -1;

    /** Time to live in seconds; 0 means the transaction does not expire. */
    private int timeToLive = 0;

    private volatile TransactionState state = TransactionState.Initialized;

    private volatile Object latestTaskResultValue;

    protected Transaction(int priority, String callerId) {
        this.id = IdGenerator.getNextTransactionId();
        this.priority = priority;
        this.callerId = callerId;
        this.creationTime = System.currentTimeMillis();
    }

    public int getId() {
        return id;
    }

    /**
     * @return the priority, 0 (highest) to {@code TransactionManager.LOWEST_PRIORITY}
     */
    public int getPriority() {
        return priority;
    }

    public String getCallerId() {
        return callerId;
    }

    public int getRequestId() {
        return requestId;
    }

    protected void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    protected void setTimeToLive(int timeToLiveInSeconds) {
        this.timeToLive = timeToLiveInSeconds;
    }

    /**
     * @return {@code true} if a time to live is set and it has passed since the transaction was created
     */
    public boolean hasTimeToLiveExpired() {
        return timeToLive > 0 && System.currentTimeMillis() - creationTime > timeToLive * 1000L;
    }

    public abstract List<? extends Task> getTasks();

    /**
     * @param taskId a task ID of this transaction
     * @return the task or {@code null} if this transaction has no such task
     */
    public Task getTask(int taskId) {
        if (IdGenerator.getTransactionIdFromTaskId(taskId) != id) {
            return null;
        }
        int index = IdGenerator.getTaskIndexFromTaskId(taskId);
        List<? extends Task> tasks = getTasks();
        return index >= 0 && index < tasks.size() ? tasks.get(index) : null;
    }

    public int getFirstTaskId() {
        return IdGenerator.getTaskId(id, 0);
    }

    public TransactionState getState() {
        return state;
    }

    public void start() {
        state = TransactionState.ExecutingNormalTasks;
    }

    public void enableOptionalTasks() {
        if (state != TransactionState.Aborting) {
            state = TransactionState.ExecutingOptionalTasks;
        }
    }

    public void abort() {
        state = TransactionState.Aborting;
    }

    public void finish() {
        state = state == TransactionState.Aborting ? TransactionState.Aborted : TransactionState.Finished;
    }

    /**
     * @return the last non-null result value a task handed back (e.g. the notification for the caller or
     *         a {@link TransactionFailureResult})
     */
    public Object getLatestTaskResultValue() {
        return latestTaskResultValue;
    }

    public void setLatestTaskResultValue(Object latestTaskResultValue) {
        this.latestTaskResultValue = latestTaskResultValue;
    }
}
