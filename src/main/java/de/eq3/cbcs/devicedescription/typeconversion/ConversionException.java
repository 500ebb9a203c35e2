package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown if a value could not be converted between its logical and its physical representation.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionException(Class<?> converter, boolean logicalToPhysical) {
        this(converter, logicalToPhysical, null);
    }

    public ConversionException(Class<?> converter, boolean logicalToPhysical, Throwable cause) {
        super(converter.getSimpleName() + ": conversion "
            + (logicalToPhysical ? "logical to physical" : "physical to logical") + " failed"
            + (cause != null ? " (" + cause + ")" : ""), cause);
    }
}
