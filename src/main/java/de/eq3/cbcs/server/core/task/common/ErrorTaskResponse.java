/*
 * Error response whose JSON holds only the task id. The receiver recreates it as an empty instance
 * from the ERROR type and fills it with fromJson.
 */
package de.eq3.cbcs.server.core.task.common;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.transaction.hmip.task.IErrorTaskResponse;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;

import io.vertx.core.json.JsonObject;

/**
 * The target of the task refused the task.
 */
public class ErrorTaskResponse extends IdentifiedTaskResponse implements ISerializableTaskResponse, IErrorTaskResponse {

    /**
     * Empty instance that fromJson fills after it crosses the event bus.
     */
    public ErrorTaskResponse() {
    }

    public ErrorTaskResponse(int taskId) {
        super(taskId);
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.ERROR;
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
