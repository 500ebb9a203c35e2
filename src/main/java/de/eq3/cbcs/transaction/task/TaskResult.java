package de.eq3.cbcs.transaction.task;

/**
 * The outcome of a task execution or of a task response evaluation: the action for the transaction
 * manager and an optional value that the transaction keeps as its latest result.
 */
public class TaskResult {

    private final TaskAction resultingAction;

    private final Object resultValue;

    public TaskResult(TaskAction resultingAction) {
        this(resultingAction, null);
    }

    public TaskResult(TaskAction resultingAction, Object resultValue) {
        this.resultingAction = resultingAction;
        this.resultValue = resultValue;
    }

    public TaskAction getResultingAction() {
        return resultingAction;
    }

    public Object getResultValue() {
        return resultValue;
    }
}
