/*
 * Turns the latest task result of the transaction into one notification and publishes its JSON
 * form to every consumer of "backend.notification.hmip". A notification result is sent as it is. A
 * failure result becomes an access point notification: TIMEOUT for an expired transaction and
 * RESPONSE_NAK for any other failure. Any other result, including null, publishes nothing.
 */
package de.eq3.cbcs.server.core.task.eventbus;

import de.eq3.cbcs.transaction.TransactionFailureResult;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

/**
 * Publishes the result of the transaction on "backend.notification.hmip": the notification that the last
 * task handed back, or a notification for the failure result with which the transaction manager aborted
 * the transaction.
 */
public class SendBackendNotificationTask extends EventBusTask {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendBackendNotificationTask.class);

	public SendBackendNotificationTask(TaskExecutionMode executionMode) {
		super(executionMode);
	}

	@Override
	public TaskResult execute() {
		HmipTransaction transaction = getTransaction();
		Object result = transaction.getLatestTaskResultValue();
		BaseNotificationDTO notification = null;
		if (result instanceof BaseNotificationDTO) {
			notification = (BaseNotificationDTO) result;
		} else if (result instanceof TransactionFailureResult) {
			BackendNotificationType type = result == TransactionFailureResult.TRANSACTION_EXPIRED
					? BackendNotificationType.TIMEOUT : BackendNotificationType.RESPONSE_NAK;
			// The caller ID and request ID of the transaction are copied into the notification, so
			// it names the request it belongs to.
			notification = new AccessPointNotificationDTO(getAccessPointId(), transaction.getCallerId(),
					transaction.getRequestId(), type);
		}
		if (notification != null) {
			logger.trace("AP {}: Task {}: Sending backend notification {}", getAccessPointId(), getId(),
					notification.getNotificationType());
			getVertx().eventBus().publish("backend.notification.hmip", notification.toJson());
		}
		// Finish is returned even when nothing was published, so an unrecognised result does not
		// stop the transaction here.
		return new TaskResult(TaskAction.Finish);
	}
}
