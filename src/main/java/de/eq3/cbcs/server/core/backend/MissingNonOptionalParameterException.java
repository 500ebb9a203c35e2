package de.eq3.cbcs.server.core.backend;

/**
 * A parameter that is not optional is missing in a command.
 */
public class MissingNonOptionalParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	public MissingNonOptionalParameterException(String parameterName) {
		super("Parameter " + parameterName);
		this.parameterName = parameterName;
	}

	public String getParameterName() {
		return parameterName;
	}
}
