package de.eq3.cbcs.server.core.task;

import de.eq3.cbcs.server.core.task.common.ErrorTaskResponse;
import de.eq3.cbcs.server.core.task.common.TimeoutTaskResponse;
import de.eq3.cbcs.server.core.task.persistence.PersistenceTaskResponse;
import de.eq3.cbcs.server.core.task.protocol.ApplicationTaskResponse;
import de.eq3.cbcs.server.core.task.protocol.NetworkManagementTaskResponse;
import de.eq3.cbcs.server.core.task.protocol.ProductionToolTaskResponse;
import de.eq3.cbcs.server.core.task.protocol.RouteManagementTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.AddressUnreachTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorNotificationTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorUnreachTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskRoutedTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskUnreachTaskResponse;

/**
 * Enumeration with all known response types.
 */
public enum TaskResponseType {

	/**
	 * Received a response for a submitted command, but it did not provide any
	 * information (empty string), so no specific information to abstract and
	 * persist.
	 */
	TARGET_SUCCESS,
	/**
	 * Device failure catch-up, manual/ automatic devicemanagement/ operations.
	 */
	TASK_ROUTED,
	/**
	 * Generic Application Layer Task
	 */
	APPLICATION,
	/**
	 * Network-Response-Types. Xml, Json, ...
	 */
	NETWORK_MANAGEMENT,
	/**
	 * For all kind of routing information.
	 */
	ROUTE_MANAGEMENT,
	/**
	 * generic persistence task types
	 */
	PERSISTENCE,
	/**
	 * Production Tool task.
	 */
	PRODUCTION_TOOL,
	/**
	 * There was no response received for a task
	 */
	TIMEOUT,
	/**
	 * Indicates an error for a task response.
	 */
	ERROR,
	/**
	 * Indicates an error/ notification for a target task response
	 */
	ERROR_NOTIFICATION,
	/**
	 * Indicates an error for a error task response
	 */
	ERROR_UNREACH,
	/**
	 * Indicates an error for a task task response
	 */
	TASK_UNREACH,
	/**
	 * Indicates an error for a address task response
	 */
	ADDRESS_UNREACH;

	/**
	 * Creates a task response instance for the given task response type.
	 *
	 * @return the task response instance according to the task response type
	 */
	public ISerializableTaskResponse createTaskResponseInstance() {
		// Each call builds a new, empty instance, so callers never share one. A constant added to
		// the enum without a case here compiles but throws at runtime.
		switch (this) {
		case TARGET_SUCCESS:
			return new TargetSuccessTaskResponse();
		case TASK_ROUTED:
			return new TaskRoutedTaskResponse();
		case APPLICATION:
			return new ApplicationTaskResponse();
		case ADDRESS_UNREACH:
			return new AddressUnreachTaskResponse();
		case ERROR:
			return new ErrorTaskResponse();
		case ERROR_NOTIFICATION:
			return new ErrorNotificationTaskResponse();
		case ERROR_UNREACH:
			return new ErrorUnreachTaskResponse();
		case NETWORK_MANAGEMENT:
			return new NetworkManagementTaskResponse();
		case PERSISTENCE:
			return new PersistenceTaskResponse();
		case PRODUCTION_TOOL:
			return new ProductionToolTaskResponse();
		case ROUTE_MANAGEMENT:
			return new RouteManagementTaskResponse();
		case TASK_UNREACH:
			return new TaskUnreachTaskResponse();
		case TIMEOUT:
			return new TimeoutTaskResponse();
		// No current constant reaches this branch. It is there so that a constant with no case
		// fails with its own name in the message.
		default:
			throw new IllegalArgumentException("No class defined for task response type " + name());
		}
	}

}
