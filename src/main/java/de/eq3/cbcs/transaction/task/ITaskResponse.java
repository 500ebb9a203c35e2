package de.eq3.cbcs.transaction.task;

/**
 * A response that a transaction manager hands to its active asynchronous tasks for evaluation.
 */
public interface ITaskResponse {
}
