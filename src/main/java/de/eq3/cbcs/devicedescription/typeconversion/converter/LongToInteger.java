package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;

/**
 * This type converter maps numeric values to a big endian byte array with a length of 8 elements.
 * This converter rounds up the numeric values if necessary.
 */
public class LongToInteger implements INumberTypeConverter {

    /** The factor. */
    private final double factor;
    
    /** The offset. */
    private final double offset;
    
    /** The params set. */
    private final boolean paramsSet;

    /**
     * Instantiates a new long to integer converter.
     *
     * @param factor the factor
     * @param offset the offset
     */
    public LongToInteger(double factor, double offset) {
        this.factor = factor;
        this.offset = offset;
        this.paramsSet = true;
    }

    /**
     * Instantiates a new long to integer converter.
     */
    public LongToInteger() {
        this.factor = 1.0d;
        this.offset = 0.0d;
        // Without parameters the Number passes through; longValue() truncates fractions, so 2.7 is
        // written as 2.
        this.paramsSet = false;
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertLogicalToPhysical(java.lang.Object)
     */
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        Object physicalValue = null;
        try{

            // apply convert parameters to logical value
            physicalValue = applyLogicalToPhysicalParameters(logicalValue);

            // get long value from physical value
            long longValue = ((Number) physicalValue).longValue();

            // get byte array from long value
            byte b[] = new byte[8];
            // Eight bytes, most significant first: 258 ends in 01 02 after six zero bytes.
            for (int i = 7; i >= 0; i--){
                b[i] = (byte)(longValue & 0xFF);
                longValue >>= 8;
            }

            // return result
            return b;

        } catch(Exception e) {
            throw new ConversionException(LongToInteger.class, true, e);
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

            // Bytes before the last eight are shifted out. Eight bytes with the top bit set read
            // as negative; shorter arrays read as unsigned.
            long iValue = 0;
            for (int i = 0; i < physicalValue.length; i++){
                iValue <<= 8;
                iValue |= (physicalValue[i] & 0xFF);
            }

            // apply convert parameters to result
            return applyPhysicalToLogicalParameters(iValue);

        } catch(Exception e) {
            throw new ConversionException(LongToInteger.class, false, e);
        }
    }

    /* (non-Javadoc)
     * @see de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter#getStepGranularity()
     */
    public double getStepGranularity() {
        // A factor of 100 gives a step of 0.01.
        return 1.d / factor;
    }
    
    /**
     * Apply logical value to physical value equasion.
     *
     * @param value the value
     * @return the object
     */
    private Object applyLogicalToPhysicalParameters(Object value) {
        if (paramsSet) {
            // physical = logical * factor + offset

            double d = ((Number) value).doubleValue();
            // Scaling goes through double, so integers above 2^53 lose precision.
            d = d * factor + offset;

            // Round up if necessary
            if (d >= 0) {
                // Rounds half away from zero, so 2.5 gives 3 and -2.5 gives -3.
                d += 0.5;
            } else {
                d -= 0.5;
            }

            // The cast saturates at the long limits for out-of-range results, and NaN becomes 0.
            return Long.valueOf((long) d);
        } else {
            return value;
        }
    }

    /**
     * Apply physical value to logical value equasion.
     *
     * @param value the value
     * @return the object
     */
    private Object applyPhysicalToLogicalParameters(Object value) {
        if (paramsSet) {
            // logical = (physical - offset) / factor

            double d = ((Number) value).doubleValue();
            // The reverse result is rounded to a Long: with factor 10, physical 25 gives 3.
            d = (d - offset) / factor;

            // Round up if necessary
            if (d >= 0) {
                d += 0.5;
            } else {
                d -= 0.5;
            }

            return Long.valueOf((long) d);
        } else {
            // Without parameters the decoded Long is returned as read.
            return value;
        }
    }

}
