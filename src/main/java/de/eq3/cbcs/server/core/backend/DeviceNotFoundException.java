package de.eq3.cbcs.server.core.backend;

/**
 * No device is known for the given SGTIN.
 */
public class DeviceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
