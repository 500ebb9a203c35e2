package de.eq3.cbcs.server.core.task.constraint;

/**
 * A task that talks to a target (the adapter or a backbone node) that serves one task at a time.
 */
public interface IConstrainedTargetTask {

	/**
	 * @return {@code true} while the task waits for the answer of its target
	 */
	boolean isTargetCommunicationInProgress();

	/**
	 * @param determineTargetInterface {@code true} to determine the target interface first
	 * @return the identifier of the target
	 */
	String getTargetIdentifier(boolean determineTargetInterface);
}
