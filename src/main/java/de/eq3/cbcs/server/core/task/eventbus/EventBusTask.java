package de.eq3.cbcs.server.core.task.eventbus;

import de.eq3.cbcs.transaction.hmip.task.HmipTask;
import de.eq3.cbcs.transaction.task.ISynchronousTask;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;

/**
 * A synchronous task that sends or publishes messages on the event bus.
 */
public abstract class EventBusTask extends HmipTask implements ISynchronousTask {

	protected EventBusTask() {
	}

	protected EventBusTask(TaskExecutionMode executionMode) {
		super(executionMode);
	}
}
