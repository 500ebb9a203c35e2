/*
 * Abstract; subclasses provide getTaskResponseType. The JSON holds the task id and, when one is
 * set, the notification type under its enum name. fromJson fills an instance made with the empty
 * constructor.
 */
package de.eq3.cbcs.server.core.task.common;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

/**
 * A task response that carries the notification type to report to the caller of the transaction.
 */
public abstract class NotificationTaskResponse extends IdentifiedTaskResponse implements ISerializableTaskResponse {

    private BackendNotificationType notificationType;

    protected NotificationTaskResponse() {
    }

    protected NotificationTaskResponse(int taskId, BackendNotificationType notificationType) {
        super(taskId);
        this.notificationType = notificationType;
    }

    public BackendNotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject().put("taskId", getTaskId());
        // A null type is left out of the JSON, and fromJson turns a missing key back into null, so
        // null survives the round trip.
        if (notificationType != null) {
            json.put("notificationType", notificationType.name());
        }
        return json;
    }

    @Override
    public void fromJson(JsonObject json) {
        setTaskId(json.getInteger("taskId", 0));
        String type = json.getString("notificationType");
        // valueOf throws IllegalArgumentException for a name that is no BackendNotificationType
        // constant.
        notificationType = type == null ? null : BackendNotificationType.valueOf(type);
    }
}
