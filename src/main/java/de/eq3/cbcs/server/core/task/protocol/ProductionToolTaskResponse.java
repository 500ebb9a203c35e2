/*
 * Pairs the ID of a production tool task with the response bytes the adapter returned, and
 * converts both to and from JSON under "taskId" and "responseData".
 */
package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;

import io.vertx.core.json.JsonObject;

/**
 * The data the adapter returned for a production tool command.
 */
public class ProductionToolTaskResponse extends IdentifiedTaskResponse implements ISerializableTaskResponse {

    private byte[] responseData;

    public ProductionToolTaskResponse() {
    }

    public ProductionToolTaskResponse(int taskId, byte[] responseData) {
        super(taskId);
        this.responseData = responseData;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.PRODUCTION_TOOL;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("taskId", getTaskId()).put("responseData", responseData);
    }

    @Override
    public void fromJson(JsonObject json) {
        // A missing task ID reads back as 0 and missing data as null, so such a response carries
        // no bytes.
        setTaskId(json.getInteger("taskId", 0));
        responseData = json.getBinary("responseData");
    }
}
