package de.eq3.cbcs.transaction.task;

import java.util.Collection;

/**
 * Decides whether a task may be executed now.
 */
public interface ITaskExecutionConstraint {

    /**
     * Called before the next tasks are evaluated.
     *
     * @param activeTasks the tasks being executed
     */
    void updateConstraintConditions(Collection<Task> activeTasks);

    /**
     * @param task the task to be executed next
     * @return {@code null} if the task may be executed, otherwise the reason why it may not
     */
    String evaluateExecution(Task task);
}
