package de.eq3.cbcs.transaction.hmip.task;

import de.eq3.cbcs.transaction.task.ITaskResponse;

/**
 * Marks a task response that reports the failure of the task it names.
 */
public interface IErrorTaskResponse extends ITaskResponse {
}
