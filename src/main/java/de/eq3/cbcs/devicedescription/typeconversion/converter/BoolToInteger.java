package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * The Class BoolToInteger maps the boolean type to the byte array.
 */
public class BoolToInteger implements ITypeConverter {
    /**
     * The value which identifies the true state.
     */
    private final byte[] trueValue;
    
    /**
     * The value which identifies the false state.
     */
    private final byte[] falseValue;
    
    /**
     * The bitmask is used to identify the state.
     */
    private final byte bitmask;

    /**
     * Instantiates a new bool to integer converter using a binary 1 as
     * the true state and a binary 0 as the false state. The bitmask 1111 1111 will
     * be used to detect the state.
     */
    public BoolToInteger() {
        // With mask 0xFF, any nonzero first byte reads as true, not only 1.
        this(new byte[] {1},
                new byte[] {0},
                (byte) 0xFF);
    }
    
    /**
     * Instantiates a new bool to integer converter using a binary 1 as
     * the true state and a binary 0 as the false state. A bitmask will
     * be used to detect the state.
     *
     * @param bitmask is used for state detection
     */
    public BoolToInteger(byte bitmask) {
        this(new byte[] {1},
             new byte[] {0},
             bitmask);
    }

    /**
     * Instantiates a new bool to integer converter using a binary array as
     * the true state and a binary 0 as the false state. The bitmask 1111 1111 will
     * be used to detect the state.
     *
     * @param trueValue identifies the true state
     */
    public BoolToInteger(byte[] trueValue) {
        this(trueValue, new byte[] {0}, (byte) 0xFF);
    }
    
    /**
     * Instantiates a new bool to integer converter using a binary array as
     * the true state and another binary array as the false state. The bitmask 1111 1111 will
     * be used to detect the state.
     *
     * @param trueValue identifies the true state
     * @param falseValue identifies the false state
     */
    public BoolToInteger(byte[] trueValue, byte[] falseValue) {
        this(trueValue, falseValue, (byte) 0xFF);
    }

    /**
     * Instantiates a new bool to integer converter using a binary array as
     * the true state and another binary array as the false state. A bitmask will
     * be used to detect the state.
     *
     * @param trueValue identifies the true state
     * @param falseValue identifies the false state
     * @param bitmask is used for state detection
     */
    public BoolToInteger(byte[] trueValue, byte[] falseValue, byte bitmask) {
        // The arrays are stored as given, and convertLogicalToPhysical hands out these same
        // instances, so writing into a returned array changes every later result.
        this.trueValue = trueValue;
        this.falseValue = falseValue;
        this.bitmask = bitmask;
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertLogicalToPhysical(java.lang.Object)
     */
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try {

            // Null or non-Boolean input fails here and is wrapped as a ConversionException.
            boolean value = ((Boolean) logicalValue).booleanValue();
            byte[] result;

            if(value) {
                result = trueValue;
            } else {
                result = falseValue;
            }

            return result;

        } catch(Exception e) {
            throw new ConversionException(BoolToInteger.class, true, e);
        }
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertPhysicalToLogical(byte[])
     */
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        try {

            // Only the first byte is tested, so a multi-byte trueValue is recognised by its first
            // byte alone. With mask 0x04, 05 reads as true and 03 as false. An empty array fails
            // here and is wrapped.
            boolean result = (physicalValue[0] & bitmask) != 0;

            return Boolean.valueOf(result); // use valueOf(...) to use caching

        } catch(Exception e) {
            throw new ConversionException(BoolToInteger.class, false, e);
        }
    }

}
