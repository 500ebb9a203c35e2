/*
 * Names the request for which a complete routing table arrived, by request ID and caller ID, and
 * converts both to and from JSON under "matchedRequestId" and "matchedCallerId". It carries no
 * task ID, so these two values are its only link to a request.
 */
package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.TaskResponseType;

import io.vertx.core.json.JsonObject;

/**
 * A complete routing table was received for the request with the given request and caller ID.
 */
public class RouteManagementTaskResponse implements ISerializableTaskResponse {

    private int matchedRequestId;

    private String matchedCallerId;

    public RouteManagementTaskResponse() {
    }

    public RouteManagementTaskResponse(int matchedRequestId, String matchedCallerId) {
        this.matchedRequestId = matchedRequestId;
        this.matchedCallerId = matchedCallerId;
    }

    public int getMatchedRequestId() {
        return matchedRequestId;
    }

    public String getMatchedCallerId() {
        return matchedCallerId;
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.ROUTE_MANAGEMENT;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject().put("matchedRequestId", matchedRequestId).put("matchedCallerId", matchedCallerId);
    }

    @Override
    public void fromJson(JsonObject json) {
        // A missing request ID reads back as 0 and a missing caller ID as null.
        matchedRequestId = json.getInteger("matchedRequestId", 0);
        matchedCallerId = json.getString("matchedCallerId");
    }
}
