/*
 * Reports an error of the target interface for a task as an error response of type
 * ERROR_NOTIFICATION, together with the notification type to pass on. It adds no fields, so its
 * JSON form is the one of NotificationTaskResponse.
 */
package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.server.core.task.common.NotificationTaskResponse;
import de.eq3.cbcs.transaction.hmip.task.IErrorTaskResponse;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

/**
 * The target interface reported an error for the task with the given notification type.
 */
public class ErrorNotificationTaskResponse extends NotificationTaskResponse implements IErrorTaskResponse {

    public ErrorNotificationTaskResponse() {
    }

    public ErrorNotificationTaskResponse(int taskId, BackendNotificationType notificationType) {
        super(taskId, notificationType);
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.ERROR_NOTIFICATION;
    }
}
