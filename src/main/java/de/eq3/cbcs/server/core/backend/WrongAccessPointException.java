package de.eq3.cbcs.server.core.backend;

/**
 * The device belongs to another access point than the one given.
 */
public class WrongAccessPointException extends Exception {

	private static final long serialVersionUID = 1L;
}
