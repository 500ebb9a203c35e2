package de.eq3.cbcs.server.core.backend;

/**
 * No access point is known for the given SGTIN.
 */
public class AccessPointNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
