package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * A type converter for numeric values.
 */
public interface INumberTypeConverter extends ITypeConverter<Number, byte[]> {

    /**
     * @return the smallest logical step that the physical representation can express
     */
    double getStepGranularity();
}
