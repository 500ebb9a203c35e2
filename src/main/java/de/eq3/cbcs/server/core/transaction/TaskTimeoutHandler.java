package de.eq3.cbcs.server.core.transaction;

import de.eq3.cbcs.server.core.task.common.TimeoutTaskResponse;
import de.eq3.cbcs.transaction.hmip.task.AbstractTimeoutHandler;

import io.vertx.core.Vertx;

/**
 * Hands a {@link TimeoutTaskResponse} for the task to the transaction management when the task's timer
 * fires.
 */
public class TaskTimeoutHandler extends AbstractTimeoutHandler {

    private final Vertx vertx;

    private final String accessPointId;

    private final int taskId;

    public TaskTimeoutHandler(Vertx vertx, String accessPointId, int taskId) {
        this.vertx = vertx;
        this.accessPointId = accessPointId;
        this.taskId = taskId;
    }

    @Override
    public void handle(Long timerId) {
        TransactionManagement.processTaskResponse(vertx, accessPointId, new TimeoutTaskResponse(taskId));
    }
}
