/*
 * Carries only the ID of the task whose command the target interface carried out, as "taskId" in
 * JSON. SendFrameTask compares this ID with its own and then either waits for the answer of the
 * device or finishes with RESPONSE_ACK.
 */
package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;

import io.vertx.core.json.JsonObject;

/**
 * The target interface (adapter or backbone) carried out the command of the task.
 */
public class TargetSuccessTaskResponse extends IdentifiedTaskResponse implements ISerializableTaskResponse {

    public TargetSuccessTaskResponse() {
    }

    public TargetSuccessTaskResponse(int taskId) {
        super(taskId);
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.TARGET_SUCCESS;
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
