package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown if no type converter exists for a parameter.
 */
public class NoSuchTypeConverterException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchTypeConverterException(String message) {
        super(message);
    }
}
