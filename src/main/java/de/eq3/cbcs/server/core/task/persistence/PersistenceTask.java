/*
 * Sends a persistence command to the "persistence.hmip" event bus address and turns the outcome
 * into a transaction step result. executeAsynchronously sends the stored command map as JSON. Its
 * reply handler keeps only whether the request succeeded, wraps that in a PersistenceTaskResponse
 * tagged with this task's id, and passes it to TransactionManagement.processTaskResponse.
 * evaluateTaskResponse finishes on success and aborts the transaction on failure or on a timeout
 * for this task id. Responses it does not match go to the superclass.
 */
package de.eq3.cbcs.server.core.task.persistence;

import de.eq3.cbcs.server.core.task.common.TimeoutTaskResponse;
import de.eq3.cbcs.server.core.transaction.TaskTimeoutHandler;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.transaction.constraint.ILiveUpdateConstrainedTask;
import de.eq3.cbcs.transaction.hmip.task.AbstractTimeoutHandler;
import de.eq3.cbcs.transaction.hmip.task.AsynchronousHmipTask;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * The {@link PersistenceTask} triggers a persistence command by sending it to the event bus address
 * <code>persistence.hmip</code> and evaluates the reply.
 *
 */
public class PersistenceTask extends AsynchronousHmipTask implements ILiveUpdateConstrainedTask {

  /** The logger. */
  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(PersistenceTask.class);

  /**
   * Kept by reference and turned into JSON only when the task executes, so the map's contents at
   * that moment are what gets sent.
   */
  private final Map<String, Object> persistenceCommand;

  public PersistenceTask(final Map<String, Object> persistenceCommand) {
    this.persistenceCommand = persistenceCommand;
  }

  public Map<String, Object> getPersistenceData() {
    return this.persistenceCommand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getTimeout() {
    return 5000;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAllowedDuringLiveUpdate(final byte[] updatingDeviceAddress) {
    // Returns true for any device address, so a running live update never holds back a persistence
    // task.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractTimeoutHandler getTimeoutHandler() {
    // Each call builds a new handler bound to this task's id, the same id evaluateTaskResponse
    // checks on a TimeoutTaskResponse.
    return new TaskTimeoutHandler(this.getVertx(), this.getAccessPointId(), this.getId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void executeAsynchronously() {
    // Every value in the map must be a type that JsonObject can encode, or encoding fails when the
    // message is sent.
    final JsonObject jsonObject = new JsonObject(this.persistenceCommand);
    this.getVertx().eventBus()
        .request("persistence.hmip", jsonObject, new Handler<AsyncResult<Message<String>>>() {

          @Override
          public void handle(final AsyncResult<Message<String>> response) {
            // Only response.succeeded() is forwarded and the reply body is discarded. Any reply
            // counts as success, while a Vert.x request failure (no consumer, request timeout or
            // an explicit fail) counts as failure.
            TransactionManagement.processTaskResponse(PersistenceTask.this.getVertx(),
                PersistenceTask.this.getAccessPointId(),
                new PersistenceTaskResponse(PersistenceTask.this.getId(), response.succeeded()));
          }
        });
  }

  @Override
  public TaskResult evaluateTaskResponse(final ITaskResponse receivedResponse) {
    if (receivedResponse instanceof TimeoutTaskResponse) {
      // A timeout carrying another task's id is not handled here and falls through to the
      // superclass.
      if (this.getId() == ((TimeoutTaskResponse) receivedResponse).getTaskId()) {
        logger.debug("AP {}: Task {}: Task timeout occurred for persistence task",
            this.getAccessPointId(), this.getId());

        return new TaskResult(TaskAction.AbortTransaction,
            this.createTransactionNotification(BackendNotificationType.TIMEOUT));
      }
    } else if (receivedResponse instanceof PersistenceTaskResponse) {
      final PersistenceTaskResponse response = (PersistenceTaskResponse) receivedResponse;

      // The id check keeps a late reply from an earlier persistence task from finishing or
      // aborting this one.
      if (this.getId() == ((PersistenceTaskResponse) receivedResponse).getTaskId()) {
        if (response.isTaskSucceeded()) {
          return new TaskResult(TaskAction.Finish,
              this.createTransactionNotification(BackendNotificationType.RESPONSE_ACK));
        } else {
          return new TaskResult(TaskAction.AbortTransaction,
              this.createTransactionNotification(BackendNotificationType.RESPONSE_NAK));
        }
      }
    }

    // Reached for foreign response types and for timeouts or persistence responses whose task id
    // does not match.
    return super.evaluateTaskResponse(receivedResponse);
  }

  protected BaseNotificationDTO createTransactionNotification(
      final BackendNotificationType notificationType) {

    // Needs an attached transaction, because its caller id and request id address the
    // notification.
    return new AccessPointNotificationDTO(this.getAccessPointId(),
        this.getTransaction().getCallerId(), this.getTransaction().getRequestId(),
        notificationType);
  }

}
