package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

/**
 * Creates read/write configuration parameters for bit fields of a configuration list, for the generated
 * parameter sets (week programs, effects, router tables) of the factories in this package.
 */
final class BitFieldParameters extends AbstractParameterFactory {

    private BitFieldParameters() {
    }

    /** An unsigned integer field of {@code bits} bits whose lowest bit is {@code bitIndex}. */
    static ConfigurationParameter integer(String name, int list, int indexByte, int bitIndex, int bits,
        int defaultValue, int minValue, int maxValue) throws NoSuchTypeConverterException {

        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null,
            list, indexByte, bitIndex, bits / 8, bits % 8, defaultValue, minValue, maxValue);
    }

    /** A signed integer field (two's complement) of {@code bits} bits. */
    static ConfigurationParameter signedInteger(String name, int list, int indexByte, int bits, int defaultValue,
        int minValue, int maxValue) throws NoSuchTypeConverterException {

        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(),
            new IntegerToSignedInteger(1.0, 0.0, bits), list, indexByte, 0, bits / 8, bits % 8, defaultValue,
            minValue, maxValue);
    }

    /** An enumeration field; the names are indexed by their on air value. */
    static ConfigurationParameter enumeration(String name, int list, int indexByte, int bitIndex, int bits,
        String[] names, int defaultIndex) throws NoSuchTypeConverterException {

        return new ConfigurationParameter(name, LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(),
            new StringEnumToInteger(names), list, indexByte, bitIndex, bits / 8, bits % 8, names[defaultIndex],
            names[0], names[names.length - 1]);
    }

    /** A level (0.0 to 1.0 in half percent steps, 1.005 for "old level") in one byte. */
    static ConfigurationParameter level(String name, int list, int indexByte, double defaultValue)
        throws NoSuchTypeConverterException {

        return new ConfigurationParameter(name, LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(),
            new DoubleToInteger(200.0, 0.0), list, indexByte, 0, 1, 0, defaultValue, 0.0, 1.005);
    }
}
