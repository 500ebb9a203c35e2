package de.eq3.cbcs.server.local.base;

/**
 * An adapter in the settings (Adapter.N.*) that cannot be set up: an unknown type, or an error while opening it.
 */
public class AdapterConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdapterConfigurationException(String type, int index) {
		super("Adapter." + index + ".Type: unsupported adapter type '" + type + "'");
	}

	public AdapterConfigurationException(String type, int index, Throwable cause) {
		super("Adapter." + index + " (" + type + ") could not be initialized", cause);
	}
}
