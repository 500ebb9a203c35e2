/*
 * Adds direct execution settings to the shared parameter data. Five shorter constructors chain to
 * the full one, each filling in what it omits: the direct execution code defaults to
 * NO_DIRECT_EXECUTION, and data index, type, occurrence and characteristic default to zero. The
 * full constructor passes the shared data to AbstractParameter, whose converter lookup can throw
 * before any of these fields is set.
 */
package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

/**
 * A state parameter of a channel. Writable ones are sent as direct execution: the direct execution code selects
 * the command, data index, data type, its occurrence and characteristic place the value in the command's data.
 */
public class StateParameter extends AbstractParameter {

    /** Direct execution code of a parameter that is not sent by direct execution. */
    private static final byte NO_DIRECT_EXECUTION = (byte) 0xFF;

    private final byte directExecutionCode;
    /**
     * All five settings are stored as given; none is range-checked.
     */
    private final byte dataIndex;
    private final byte dataType;
    private final byte dataTypeOccurrence;
    private final byte dataTypeCharacteristic;

    public StateParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
        ITypeConverter<?, ?> typeConverter, Object defaultValue, Object minValue, Object maxValue)
        throws NoSuchTypeConverterException {

        // No direct execution, and all data bytes are zero.
        this(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue,
            NO_DIRECT_EXECUTION, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    public StateParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
        ITypeConverter<?, ?> typeConverter, Object defaultValue, Object minValue, Object maxValue, byte dataIndex)
        throws NoSuchTypeConverterException {

        // Sets a data index without a direct execution code; the code stays NO_DIRECT_EXECUTION.
        this(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue,
            NO_DIRECT_EXECUTION, dataIndex, (byte) 0, (byte) 0, (byte) 0);
    }

    public StateParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
        ITypeConverter<?, ?> typeConverter, Object defaultValue, Object minValue, Object maxValue,
        byte directExecutionCode, byte dataIndex) throws NoSuchTypeConverterException {

        // Code and index are given; type, occurrence and characteristic are zero.
        this(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue,
            directExecutionCode, dataIndex, (byte) 0, (byte) 0, (byte) 0);
    }

    public StateParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
        ITypeConverter<?, ?> typeConverter, Object defaultValue, Object minValue, Object maxValue,
        byte directExecutionCode, byte dataIndex, byte dataType) throws NoSuchTypeConverterException {

        this(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue,
            directExecutionCode, dataIndex, dataType, (byte) 0, (byte) 0);
    }

    public StateParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
        ITypeConverter<?, ?> typeConverter, Object defaultValue, Object minValue, Object maxValue,
        byte directExecutionCode, byte dataIndex, byte dataType, byte dataTypeOccurrence)
        throws NoSuchTypeConverterException {

        this(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue,
            directExecutionCode, dataIndex, dataType, dataTypeOccurrence, (byte) 0);
    }

    /**
     * The only constructor that calls super; every other one ends here.
     */
    public StateParameter(String name, LogicalType logicalType, PhysicalType physicalType, IOOperations ioOperations,
        ITypeConverter<?, ?> typeConverter, Object defaultValue, Object minValue, Object maxValue,
        byte directExecutionCode, byte dataIndex, byte dataType, byte dataTypeOccurrence, byte dataTypeCharacteristic)
        throws NoSuchTypeConverterException {

        // Must come first in Java; if no converter fits, the exception leaves the object unbuilt.
        super(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue);
        this.directExecutionCode = directExecutionCode;
        this.dataIndex = dataIndex;
        this.dataType = dataType;
        this.dataTypeOccurrence = dataTypeOccurrence;
        this.dataTypeCharacteristic = dataTypeCharacteristic;
    }

    /**
     * Returns (byte) 0xFF, which is -1, for parameters built without a code; compare it with a
     * byte value, since the int 0xFF is 255 and never equals it.
     */
    public byte getDirectExecutionCode() {
        return directExecutionCode;
    }

    public byte getDataIndex() {
        return dataIndex;
    }

    public byte getDataType() {
        return dataType;
    }

    public byte getDataTypeOccurrence() {
        return dataTypeOccurrence;
    }

    public byte getDataTypeCharacteristic() {
        return dataTypeCharacteristic;
    }
}
