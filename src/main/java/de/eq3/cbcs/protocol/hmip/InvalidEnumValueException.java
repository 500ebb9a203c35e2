package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a byte value does not match any constant of a protocol enumeration.
 */
public class InvalidEnumValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidEnumValueException(String message) {
        super(message);
    }
}
