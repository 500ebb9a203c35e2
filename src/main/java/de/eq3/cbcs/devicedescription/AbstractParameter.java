/*
 * Keeps the data that configuration and state parameters share: name, logical and physical type,
 * allowed operations, a type converter, and untyped default, minimum and maximum values. Every
 * field is final and is set once in the constructor. The constructor either takes the caller's
 * converter or derives one from the type pair, and construction fails with
 * NoSuchTypeConverterException when the pair has none.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.AsciiStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.LongToInteger;

/**
 * The common part of configuration and state parameters: name, types, operations, converter and value range.
 */
public abstract class AbstractParameter {

    private final String name;
    private final LogicalType logicalType;
    private final PhysicalType physicalType;
    private final IOOperations ioOperations;
    /**
     * Never null once construction succeeds, because the derivation either returns a new converter
     * instance or throws.
     */
    private final ITypeConverter<?, ?> typeConverter;
    /**
     * Stored as given; nothing checks that these objects match the logical type.
     */
    private final Object defaultValue;
    private final Object minValue;
    private final Object maxValue;

    /**
     * @param typeConverter the converter; if null, the converter that the logical and physical type imply
     * @throws NoSuchTypeConverterException if no converter is given and the types imply none
     */
    protected AbstractParameter(String name, LogicalType logicalType, PhysicalType physicalType,
        IOOperations ioOperations, ITypeConverter<?, ?> typeConverter, Object defaultValue, Object minValue,
        Object maxValue) throws NoSuchTypeConverterException {

        this.name = name;
        this.logicalType = logicalType;
        this.physicalType = physicalType;
        this.ioOperations = ioOperations;
        // A converter passed in is used even if it does not fit the types; only null triggers the
        // derivation, which may throw.
        this.typeConverter = typeConverter != null ? typeConverter : getDefaultTypeConverter(logicalType, physicalType);
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    private static ITypeConverter<?, ?> getDefaultTypeConverter(LogicalType logicalType, PhysicalType physicalType)
        throws NoSuchTypeConverterException {

        // For the INTEGER physical type the converter follows the logical type: for example,
        // BOOLEAN or ACTION gives BoolToInteger and FLOAT gives DoubleToInteger. ENUM reaches
        // default, breaks out and ends in the exception below. A null logical type makes the
        // switch throw NullPointerException.
        if (physicalType == PhysicalType.INTEGER) {
            switch (logicalType) {
            case BOOLEAN:
            case ACTION:
                return new BoolToInteger();
            case INTEGER:
                return new IntegerToInteger();
            case LONG:
                return new LongToInteger();
            case FLOAT:
                return new DoubleToInteger();
            case STRING:
                return new AsciiStringToInteger();
            default:
                break;
            }
        } else if (physicalType == PhysicalType.STRING && logicalType == LogicalType.STRING) {
            return new AsciiStringToInteger();
        }
        throw new NoSuchTypeConverterException("No type converter for " + logicalType + " to " + physicalType);
    }

    public String getName() {
        return name;
    }

    public LogicalType getLogicalType() {
        return logicalType;
    }

    public PhysicalType getPhysicalType() {
        return physicalType;
    }

    public IOOperations getIoOperations() {
        return ioOperations;
    }

    public ITypeConverter<?, ?> getTypeConverter() {
        return typeConverter;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass that appends to this string is labelled with
        // its own name.
        return getClass().getSimpleName() + " [name=" + name + ", logicalType=" + logicalType + ", physicalType="
            + physicalType + ", default=" + defaultValue + ", min=" + minValue + ", max=" + maxValue + "]";
    }
}
