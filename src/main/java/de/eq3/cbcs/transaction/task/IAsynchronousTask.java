package de.eq3.cbcs.transaction.task;

/**
 * A task that starts its work in {@link #execute()} and is finished by a later task response.
 */
public interface IAsynchronousTask {

    void execute();

    /**
     * @param taskResponse a response received by the transaction manager
     * @return the result; {@link TaskAction#Ignore} if the response does not concern this task
     */
    TaskResult evaluateTaskResponse(ITaskResponse taskResponse);
}
