package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

/**
 * This type converter maps numeric values to a big endian byte array with a length of 4 elements.
 * This converter rounds up the numeric values if necessary.
 */
public class DoubleToInteger implements INumberTypeConverter {

    /** The factor. */
    private final double factor;
    
    /** The offset. */
    private final double offset;
    
    /** The params set. */
    private final boolean paramsSet;

    /**
     * Instantiates a new double to integer.
     *
     * @param factor the factor
     * @param offset the offset
     */
    public DoubleToInteger(double factor, double offset) {
        this.factor = factor;
        this.offset = offset;
        this.paramsSet = true;
    }

    /**
     * Instantiates a new double to integer.
     */
    public DoubleToInteger() {
        // Without parameters no scaling is applied in either direction, only rounding when
        // writing.
        this.factor = 1.0d;
        this.offset = 0.0d;
        this.paramsSet = false;
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertLogicalToPhysical(java.lang.Object)
     */
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try{

            // get double from value
            double d = ((Number) logicalValue).doubleValue();

            // apply convert parameters
            if (paramsSet) {
                d *= factor;
                d += offset;
            }

            // Round up if necessary
            if (d >= 0) {
                // Rounds half away from zero, so 2.5 gives 3 and -2.5 gives -3. The int cast then
                // truncates; values beyond the int range saturate at its limits, and NaN becomes
                // 0.
                d += 0.5;
            } else {
                d -= 0.5;
            }

            // get integer from double
            int intValue = (int) d;

            // get byte array from integer value
            byte b[] = new byte[4];
            // Written most significant byte first, so 258 becomes 00 00 01 02.
            for (int i = 3; i >= 0; i--){
                b[i] = (byte)(intValue & 0xFF);
                intValue >>= 8;
            }

            // return result
            return b;

        } catch(Exception e) {
            throw new ConversionException(DoubleToInteger.class, true, e);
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

            // Any non-empty length is accepted, and bytes before the last four are shifted out.
            // Four bytes with the top bit set read as negative, while shorter arrays read as
            // unsigned: FF gives 255, FF FF FF FF gives -1. The result is not rounded.
            int iValue = 0;
            for (int i = 0; i < physicalValue.length; i++){
                iValue <<= 8;
                iValue |= (physicalValue[i] & 0xFF);
            }

            // interpreted value
            double value = iValue;

            // apply convert parameters
            if (paramsSet) {
                // physical = logical * factor + offset
                // logical = (physical - offset) / factor
                value = (value - offset) / factor;
            }

            // result --> use autoboxing
            return value;

        } catch(Exception e) {
            throw new ConversionException(DoubleToInteger.class, false, e);
        }
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter#getStepGranularity()
     */
    public double getStepGranularity() {
        // The default factor of 1 gives a step of 1.0; a factor of 10 gives 0.1.
        return 1.d / factor;
    }

}
