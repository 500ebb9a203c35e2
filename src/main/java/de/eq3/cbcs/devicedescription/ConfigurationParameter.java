package de.eq3.cbcs.devicedescription;

import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A configuration parameter: a bit field in a configuration list of a device (list number, first byte, bit offset
 * and length in bytes and bits).
 * <p>
 * The field is big endian; its lowest bit lies {@code indexBit} bits above the lowest bit of the last byte it uses.
 */
public class ConfigurationParameter extends AbstractParameter {

    private final int listNumber;
    private final int indexByte;
    private final int indexBit;
    private final int lengthByte;
    private final int lengthBit;

    public ConfigurationParameter(String name, LogicalType logicalType, PhysicalType physicalType,
        IOOperations ioOperations, ITypeConverter<?, ?> typeConverter, int listNumber, int indexByte, int indexBit,
        int lengthByte, int lengthBit, Object defaultValue, Object minValue, Object maxValue)
        throws NoSuchTypeConverterException {

        super(name, logicalType, physicalType, ioOperations, typeConverter, defaultValue, minValue, maxValue);
        this.listNumber = listNumber;
        this.indexByte = indexByte;
        this.indexBit = indexBit;
        this.lengthByte = lengthByte;
        this.lengthBit = lengthBit;
    }

    public int getListNumber() {
        return listNumber;
    }

    public int getIndexByte() {
        return indexByte;
    }

    public int getIndexBit() {
        return indexBit;
    }

    public int getLengthByte() {
        return lengthByte;
    }

    public int getLengthBit() {
        return lengthBit;
    }

    private int getBitCount() {
        return lengthByte * 8 + lengthBit;
    }

    /**
     * Places a converted value into the bytes of this parameter's field: keeps the field's bit count and shifts
     * the value up to the field's bit offset.
     *
     * @param physicalValue the converted value (big endian)
     * @return the bytes from {@link #getIndexByte()} on that hold the field
     */
    public byte[] shiftLogicalToPhysical(byte[] physicalValue) {
        int bits = getBitCount();
        if (bits == 0) {
            return physicalValue;
        }
        if (indexBit == 0 && lengthBit == 0 && physicalValue.length == lengthByte) {
            return physicalValue;
        }
        BigInteger value = new BigInteger(1, physicalValue).and(mask(bits)).shiftLeft(indexBit);
        return toBytes(value, (bits + indexBit + 7) / 8);
    }

    /**
     * Extracts this parameter's field from the bytes that start at {@link #getIndexByte()}.
     *
     * @param physicalValue the bytes from the field's first byte on
     * @return the field's value, right aligned, in as many bytes as its bit count needs
     */
    public byte[] shiftPhysicalToLogical(byte[] physicalValue) {
        int bits = getBitCount();
        if (bits == 0) {
            return physicalValue;
        }
        int usedBytes = Math.min(physicalValue.length, (bits + indexBit + 7) / 8);
        if (indexBit == 0 && lengthBit == 0) {
            return Arrays.copyOf(physicalValue, usedBytes);
        }
        BigInteger value = new BigInteger(1, Arrays.copyOf(physicalValue, usedBytes)).shiftRight(indexBit).and(mask(bits));
        return toBytes(value, (bits + 7) / 8);
    }

    private static BigInteger mask(int bits) {
        return BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
    }

    private static byte[] toBytes(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] result = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, result, length - copy, copy);
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + " [list=" + listNumber + ", byte=" + indexByte + ", bit=" + indexBit
            + ", lengthByte=" + lengthByte + ", lengthBit=" + lengthBit + "]";
    }
}
