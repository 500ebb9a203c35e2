package de.eq3.cbcs.server.core.task.objectmodel;

import de.eq3.cbcs.transaction.hmip.task.HmipTask;
import de.eq3.cbcs.transaction.task.ISynchronousTask;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;

/**
 * A synchronous task that changes the device object model.
 */
public abstract class ObjectModelTask extends HmipTask implements ISynchronousTask {

	/**
	 * Changes the object model.
	 *
	 * @return {@code true} on success; otherwise the transaction is aborted
	 */
	public abstract boolean executeCommand();

	@Override
	public TaskResult execute() {
		return new TaskResult(executeCommand() ? TaskAction.Finish : TaskAction.AbortTransaction);
	}
}
