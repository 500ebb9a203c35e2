package de.eq3.cbcs.transaction.hmip.task;

import de.eq3.cbcs.transaction.task.IAsynchronousTask;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;
import de.eq3.cbcs.transaction.task.TaskResult;

/**
 * A HmIP task that sends something off and waits for a task response. Executing it arms a timer with the
 * task's timeout handler; finishing or suspending it cancels the timer.
 */
public abstract class AsynchronousHmipTask extends HmipTask implements IAsynchronousTask {

    private long timeoutTimerId = -1;

    protected AsynchronousHmipTask() {
    }

    protected AsynchronousHmipTask(TaskExecutionMode executionMode) {
        super(executionMode);
    }

    /**
     * @return the time in milliseconds to wait for the answer
     */
    public abstract long getTimeout();

    public abstract AbstractTimeoutHandler getTimeoutHandler();

    /**
     * Sends the request of the task.
     */
    protected abstract void executeAsynchronously();

    @Override
    public void execute() {
        cancelTimeout();
        timeoutTimerId = getVertx().setTimer(Math.max(1, getTimeout()), getTimeoutHandler());
        executeAsynchronously();
    }

    /**
     * The base evaluation: a response that no subclass claimed does not concern this task.
     */
    @Override
    public TaskResult evaluateTaskResponse(ITaskResponse taskResponse) {
        return new TaskResult(TaskAction.Ignore);
    }

    @Override
    public void suspend() {
        cancelTimeout();
        super.suspend();
    }

    @Override
    public void finish() {
        cancelTimeout();
        super.finish();
    }

    private void cancelTimeout() {
        if (timeoutTimerId != -1) {
            getVertx().cancelTimer(timeoutTimerId);
            timeoutTimerId = -1;
        }
    }
}
