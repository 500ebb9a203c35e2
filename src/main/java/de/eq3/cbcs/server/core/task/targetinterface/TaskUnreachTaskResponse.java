/*
 * Adds three values to the notification response: the maximum number of retries, whether the
 * device is to be set unreachable, and whether the error is temporary. All three are stored next
 * to the fields of NotificationTaskResponse in its JSON. Unlike the other unreachable responses,
 * it does not implement IErrorTaskResponse.
 */
package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.server.core.task.TaskResponseType;
import de.eq3.cbcs.server.core.task.common.NotificationTaskResponse;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.json.JsonObject;

/**
 * The target interface could not carry out the task now (e.g. busy); the task may be retried up to the
 * given number of times.
 */
public class TaskUnreachTaskResponse extends NotificationTaskResponse {

    /**
     * The upper bound on retries of the task that the sender of this response allows.
     */
    private int maxRetries;

    private boolean setDeviceToUnreach;

    private boolean temporaryError;

    public TaskUnreachTaskResponse() {
    }

    public TaskUnreachTaskResponse(int taskId, int maxRetries, BackendNotificationType notificationType,
            boolean setDeviceToUnreach, boolean temporaryError) {
        super(taskId, notificationType);
        this.maxRetries = maxRetries;
        this.setDeviceToUnreach = setDeviceToUnreach;
        this.temporaryError = temporaryError;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public boolean isSetDeviceToUnreach() {
        return setDeviceToUnreach;
    }

    @Override
    public TaskResponseType getTaskResponseType() {
        return TaskResponseType.TASK_UNREACH;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("maxRetries", maxRetries).put("setDeviceToUnreach", setDeviceToUnreach)
                .put("temporaryError", temporaryError);
    }

    @Override
    public void fromJson(JsonObject json) {
        super.fromJson(json);
        // Missing keys read as zero retries and as false for both flags.
        maxRetries = json.getInteger("maxRetries", 0);
        setDeviceToUnreach = json.getBoolean("setDeviceToUnreach", false);
        temporaryError = json.getBoolean("temporaryError", false);
    }
}
