/*
 * Extends the notification response by a temporary-error flag, stored under "temporaryError" next
 * to the JSON of NotificationTaskResponse. When SendFrameTask gets a matching response while
 * sending on a known route, it floods the frame once, provided the route manager allows it.
 */
package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.server.core.task.common.NotificationTaskResponse;
import de.eq3.cbcs.transaction.hmip.task.IErrorTaskResponse;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

/**
 * The target of the task could not be reached; a temporary error (e.g. a timeout) does not mark the
 * device as permanently unreachable.
 */
public class ErrorUnreachTaskResponse extends NotificationTaskResponse implements IErrorTaskResponse {

    private boolean temporaryError;

    public ErrorUnreachTaskResponse() {
    }

    public ErrorUnreachTaskResponse(int taskId, BackendNotificationType notificationType, boolean temporaryError) {
        super(taskId, notificationType);
        this.temporaryError = temporaryError;
    }

    public boolean isTemporaryError() {
        return temporaryError;
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.ERROR_UNREACH;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("temporaryError", temporaryError);
    }

    @Override
    public void fromJson(JsonObject json) {
        super.fromJson(json);
        // A missing flag reads as false, that is, as a permanent error.
        temporaryError = json.getBoolean("temporaryError", false);
    }
}
