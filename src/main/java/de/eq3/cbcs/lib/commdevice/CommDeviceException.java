package de.eq3.cbcs.lib.commdevice;

/**
 * Thrown when a communication device cannot be opened, read or written. The cause holds the original error (e.g. the
 * serial library's NoSuchPortException or PortInUseException).
 */
public class CommDeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommDeviceException(String message) {
		super(message);
	}

	public CommDeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
