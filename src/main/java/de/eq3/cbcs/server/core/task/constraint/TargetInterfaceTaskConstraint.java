/*
 * Blocks a task while another active task reports communication with the same target in progress.
 * updateConstraintConditions rebuilds the busy-target set from the active tasks, and
 * evaluateExecution checks each candidate against it, returning a message to block or null.
 */
package de.eq3.cbcs.server.core.task.constraint;

import de.eq3.cbcs.transaction.task.ITaskExecutionConstraint;
import de.eq3.cbcs.transaction.task.Task;

import io.vertx.core.impl.ConcurrentHashSet;

import java.util.Collection;

public class TargetInterfaceTaskConstraint implements ITaskExecutionConstraint {

	private ConcurrentHashSet<String> targetsWithCommunicationInProgress = new ConcurrentHashSet<>();

	@Override
	public void updateConstraintConditions(Collection<Task> activeTasks) {

		// Rebuilt from scratch, so a target is freed once no task in the latest collection reports
		// it busy.
		targetsWithCommunicationInProgress.clear();

		for (Task task : activeTasks) {
			if (!(task instanceof IConstrainedTargetTask)) {
				continue;
			}
			IConstrainedTargetTask constrainedTask = (IConstrainedTargetTask) task;
			if (constrainedTask.isTargetCommunicationInProgress()) {
				targetsWithCommunicationInProgress.add(constrainedTask.getTargetIdentifier(false));
			}
		}
	}

	@Override
	public String evaluateExecution(Task task) {
		if (!(task instanceof IConstrainedTargetTask)) {
			return null;
		}
		// Matches only when this string equals an identifier collected with
		// getTargetIdentifier(false) in the last update.
		String targetIdentifier = ((IConstrainedTargetTask) task).getTargetIdentifier(true);
		if (targetsWithCommunicationInProgress.contains(targetIdentifier)) {
			return "Communication is currently in progress for target " + targetIdentifier;
		}
		return null;
	}
}
