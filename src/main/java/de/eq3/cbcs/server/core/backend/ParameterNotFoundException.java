package de.eq3.cbcs.server.core.backend;

/**
 * A parameter of a command is not known for the addressed channel.
 */
public class ParameterNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	public ParameterNotFoundException(String parameterName) {
		super("Parameter " + parameterName);
		this.parameterName = parameterName;
	}

	public String getParameterName() {
		return parameterName;
	}
}
