/*
 * Encodes a number in tenths as two bytes holding an 11-bit mantissa and a 5-bit exponent, where
 * value = mantissa × 2^exponent × 0.1, and decodes the two bytes back with the same formula.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.INumberTypeConverter;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

public class DoubleToDirectExecutionTime implements INumberTypeConverter {

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try {
            // get double from value
            double d = ((Number) logicalValue).doubleValue();

            // Scales the value to tenths before it is truncated to a long, so 0.25 becomes 2 and
            // decodes as 0.2.
            d *= 10;

            byte[] b = new byte[2];
            int exponent;

            long mantissa = (long) d;
            // shift the mantissa until it fits into 11 bits
            long testmask = 0xfffffffffffff800L;
            // Halves the mantissa until no bit above the lowest 11 is set, counting the halvings
            // as the exponent. For example, 300 gives 3000, which is halved once to 1500 with
            // exponent 1, and each halving drops the lowest bit.
            for (exponent = 0; exponent < 31; exponent++) {
                if ((mantissa & testmask) != 0) {
                    mantissa >>= 1;
                } else {
                    break;
                }
            }

            // The top eight mantissa bits fill the first byte, and the lowest three sit above the
            // exponent in the second byte; 1500 with exponent 1 gives 187 and 0x81.
            b[0] = (byte) ((mantissa >> 3) & 0xFF);
            b[1] = (byte) (((mantissa << 5) & 0xFF) | (exponent & 0x1F));

            return b;

        } catch(Exception e) {
            throw new ConversionException(DoubleToDirectExecutionTime.class, true, e);
        }
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        try{

            if (physicalValue.length != 2) {
                throw new InvalidParameterLengthException("The physical value must be 2 byte long");
            }

            int mantissa = ((physicalValue[0] & 0xff) << 3) + ((physicalValue[1] & 0xff) >> 5);
            int exponent = (physicalValue[1] & 0x1f);

            // numeric value = mantissa * 2^exponent * 0.1
            return mantissa * (Math.pow(2, exponent)) * 0.1;

        } catch(Exception e) {
            throw new ConversionException(DoubleToDirectExecutionTime.class, false, e);
        }
    }

    @Override
    public double getStepGranularity() {
        return 0.1d;
    }

}
