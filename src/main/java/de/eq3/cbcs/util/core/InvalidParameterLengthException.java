/*
 * Checked exception for byte arrays of the wrong length or out-of-range reads, thrown by
 * ByteArrayUtils and CbcMacAes.
 */
package de.eq3.cbcs.util.core;

public class InvalidParameterLengthException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidParameterLengthException(final String message) {
		super(message);
	}

	public InvalidParameterLengthException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
