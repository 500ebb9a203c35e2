/*
 * Carries only the task ID, as "taskId" in JSON. It has the same form as TargetSuccessTaskResponse
 * and differs only in its response type, and SendFrameTask handles both in the same way for a
 * matching task ID.
 */
package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;

import io.vertx.core.json.JsonObject;

/**
 * The adapter routed the frame of the task on to another interface.
 */
public class TaskRoutedTaskResponse extends IdentifiedTaskResponse implements ISerializableTaskResponse {

    public TaskRoutedTaskResponse() {
    }

    public TaskRoutedTaskResponse(int taskId) {
        super(taskId);
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.TASK_ROUTED;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("taskId", getTaskId());
    }

    @Override
    public void fromJson(JsonObject json) {
        setTaskId(json.getInteger("taskId", 0));
    }
}
