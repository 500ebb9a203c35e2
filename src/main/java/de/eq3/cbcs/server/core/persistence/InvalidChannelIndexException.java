package de.eq3.cbcs.server.core.persistence;

/**
 * Thrown when a persistent configuration holds no entry for the requested channel index
 */
public class InvalidChannelIndexException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidChannelIndexException() {
		super("No configuration for this channel index");
	}
}
