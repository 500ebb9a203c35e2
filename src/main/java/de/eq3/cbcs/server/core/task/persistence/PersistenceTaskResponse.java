/*
 * Carries whether the persistence task with a given task ID succeeded, and converts itself to and
 * from a JSON object with the keys "taskId" and "taskSucceeded". A JSON object without these keys
 * reads back as task ID 0 and failure.
 */
package de.eq3.cbcs.server.core.task.persistence;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;

import io.vertx.core.json.JsonObject;

/**
 * The reply of the persistence worker to a {@link PersistenceTask}.
 */
public class PersistenceTaskResponse extends IdentifiedTaskResponse implements ISerializableTaskResponse {

    private boolean taskSucceeded;

    /**
     * An instance made here has taskSucceeded false until fromJson fills it.
     */
    public PersistenceTaskResponse() {
    }

    public PersistenceTaskResponse(int taskId, boolean taskSucceeded) {
        super(taskId);
        this.taskSucceeded = taskSucceeded;
    }

    public boolean isTaskSucceeded() {
        return taskSucceeded;
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.PERSISTENCE;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("taskId", getTaskId()).put("taskSucceeded", taskSucceeded);
    }

    @Override
    public void fromJson(JsonObject json) {
        setTaskId(json.getInteger("taskId", 0));
        taskSucceeded = json.getBoolean("taskSucceeded", false);
    }
}
