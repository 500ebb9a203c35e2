package de.eq3.cbcs.transaction.task;

/**
 * A task response that names the task it belongs to.
 */
public abstract class IdentifiedTaskResponse implements ITaskResponse {

    private int taskId;

    protected IdentifiedTaskResponse() {
        this(0);
    }

    protected IdentifiedTaskResponse(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    protected void setTaskId(int taskId) {
        this.taskId = taskId;
    }
}
