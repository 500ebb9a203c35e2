/*
 * Deployment failure whose message gets the manager state appended in parentheses.
 */
package de.eq3.vertx.manager.management;

public class VertxDeploymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public VertxDeploymentException(final String message, final VertxManagerState state) {
		super(message + " (state " + state + ")");
	}
}
