package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

/**
 * This type converter maps signed numeric values to a big endian byte array with a variable length.
 * This converter rounds up the numeric values if necessary.
 * Attention: The maximum size of the interpreted physical value is limited to 32 bit (4 byte).
 */
public class DoubleToSignedInteger implements INumberTypeConverter {
    /**
     * BIT_MASK[n] keeps the lowest n bits. Index 0 is never used, because the mask applies only
     * when numberOfBits is not a multiple of 8.
     */
    private final static byte[] BIT_MASK = { 0b00000000, 0b00000001,
                                             0b00000011, 0b00000111,
                                             0b00001111, 0b00011111,
                                             0b00111111, 0b01111111
    };


    /** The factor. */
    private final double factor;

    /** The offset. */
    private final double offset;

    /** The num of bits. */
    private final int numberOfBits;

    /**
     * Instantiates a new double to integer.
     *
     * @param factor the factor
     * @param offset the offset
     * @param numberOfBits the number of bits (max. 32 bit)
     */
    public DoubleToSignedInteger(double factor, double offset, int numberOfBits) {
        this.factor = factor;
        this.offset = offset;
        this.numberOfBits = numberOfBits;
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertLogicalToPhysical(java.lang.Object)
     */
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try{

            // get double from value
            double d = ((Number) logicalValue).doubleValue();

            // apply convert parameters
            d *= factor;
            // Factor and offset are always applied; this class has no unscaled constructor.
            d += offset;

            // Round up if necessary
            if (d >= 0) {
                // Rounds half away from zero, so -2.5 gives -3.
                d += 0.5;
            } else {
                d -= 0.5;
            }

            // get integer from double
            int intValue = (int) d;

            // get byte array from integer value
            int byteLenth = numberOfBits / 8;
            // Byte count is numberOfBits rounded up to whole bytes: 12 bits give 2 bytes.
            if (numberOfBits % 8 != 0) {
                byteLenth++;
            }

            byte b[] = new byte[byteLenth];
            for (int i = (byteLenth-1); i >= 0; i--){
                // The leading byte of a partial width is cut to the remaining bits, which clears
                // sign-extension bits above numberOfBits. With 12 bits, -1 is written as 0F FF.
                if ((numberOfBits % 8 != 0) && (i == 0) ) {
                    b[i] = (byte)(intValue & BIT_MASK[numberOfBits % 8]);
                } else {
                    b[i] = (byte)(intValue & 0xFF);
                }
                intValue >>= 8;
            }

            // return result
            return b;

        } catch(Exception e) {
            throw new ConversionException(DoubleToSignedInteger.class, true, e);
        }
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertPhysicalToLogical(byte[])
     */
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        try{

            if(physicalValue.length == 0) {
                throw new ArrayIndexOutOfBoundsException(0);
            }

            // Bytes are accumulated most significant first, then sign-extended from bit
            // numberOfBits - 1. With 12 bits, 0F FF has bit 11 set, is filled with ones above, and
            // reads as -1.
            int iValue = 0;
            for (int i = 0; i < physicalValue.length; i++){
                iValue <<= 8;
                iValue |= (physicalValue[i] & 0xFF);
            }

            // is the sign bit set? (a full 32 bit value is already signed)
            if (numberOfBits < 32 && (iValue & (1 << (numberOfBits - 1))) != 0) {
                // make the value negative to get the representation of a signed integer
                iValue |= 0xFFFFFFFF << numberOfBits;
            }

            // interpreted value
            double value = iValue;

            // apply convert parameters
            // physical = logical * factor + offset
            // logical = (physical - offset) / factor
            value = (value - offset) / factor;

            // result --> use autoboxing
            return value;

        } catch(Exception e) {
            throw new ConversionException(DoubleToSignedInteger.class, false, e);
        }
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter#getStepGranularity()
     */
    public double getStepGranularity() {
        // The step is one physical unit in logical terms: a factor of 2 gives 0.5.
        return 1.d / factor;
    }

}
