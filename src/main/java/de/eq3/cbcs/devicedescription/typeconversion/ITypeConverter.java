package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Converts a parameter value between its logical value and its physical representation (bytes).
 *
 * @param <L> the logical type
 * @param <P> the physical type
 */
public interface ITypeConverter<L, P> {

    byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException;

    Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException;
}
