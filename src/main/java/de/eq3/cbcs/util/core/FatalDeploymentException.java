package de.eq3.cbcs.util.core;

/**
 * Thrown by a verticle's start when the server cannot run without it: VertxManager then stops the deployment.
 */
public class FatalDeploymentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FatalDeploymentException(final String message) {
		super(message);
	}

	public FatalDeploymentException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
