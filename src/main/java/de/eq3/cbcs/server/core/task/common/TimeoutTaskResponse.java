/*
 * Timeout response whose JSON holds only the task id. It has the same form as the error response
 * and is told apart only by its TIMEOUT type.
 */
package de.eq3.cbcs.server.core.task.common;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;

import io.vertx.core.json.JsonObject;

/**
 * No answer arrived for the task within its timeout.
 */
public class TimeoutTaskResponse extends IdentifiedTaskResponse implements ISerializableTaskResponse {

    /**
     * Empty instance for fromJson to fill.
     */
    public TimeoutTaskResponse() {
    }

    public TimeoutTaskResponse(int taskId) {
        super(taskId);
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.TIMEOUT;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("taskId", getTaskId());
    }

    @Override
    public void fromJson(JsonObject json) {
        // A JSON object without "taskId" yields task id 0.
        setTaskId(json.getInteger("taskId", 0));
    }
}
