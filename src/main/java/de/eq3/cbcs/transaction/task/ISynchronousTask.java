package de.eq3.cbcs.transaction.task;

/**
 * A task that does all of its work in {@link #execute()}.
 */
public interface ISynchronousTask {

    TaskResult execute();
}
