package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * The Class NumericStringToInteger converts a numeric string into a byte array where
 * two bcd digits will be put into one byte. The highest nibble of the last byte will fill
 * up the length of an odd string. Only strings which contains numeric only symbols are allowed.
 * Every non numeric symbol will result in an ConversionException.
 */
public class NumericStringToInteger implements ITypeConverter {
    /** The length. */
    final int length;

    /**
     * Instantiates a new numeric string to integer converter. The whole length of the numeric string
     * will be used.
     */
    public NumericStringToInteger() {
        this.length = 0;
    }

    /**
     * Instantiates a new numeric string to integer converter. The length of the byte array will be truncated
     * of expanded due to the definition of the given length.
     *
     * @param lenght the lenght of the byte array
     */
    public NumericStringToInteger(int lenght) {
        this.length = lenght;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertLogicalToPhysical(java.lang.Object)
     */
    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try {
            // get string from value
            String value = logicalValue.toString();

            // auto allocation needed
            int length = this.length;
            if ((length == 0) && ((value.length() % 2) == 0)) {
                length = (value.length() / 2);
            } else if ((length == 0) && ((value.length() % 2) == 1)) {
                length = (value.length() / 2) + 1;
            }

            // determine long value
            long valueAsLong = 0;
            for (int i = 0; i < (length * 2); i++) {
                if (i < value.length()) {
                    int charValue = Character.digit(value.charAt(i), 10);
                    if((charValue > 9) || (charValue < 0)) {
                        throw new ConversionException(NumericStringToInteger.class, true);
                    }
                    valueAsLong |= (long) charValue << (4 * i);
                } else {
                    // fill missing values with 0xf
                    valueAsLong |= 0xFL << (4 * i);
                }
            }

            // convert to byte array
            final byte[] result = ByteArrayUtils.getBytes(valueAsLong, length);

            return result;

        } catch (Exception e) {
            throw new ConversionException(NumericStringToInteger.class, true, e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter#convertPhysicalToLogical(byte[])
     */
    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        try {

            if (physicalValue.length == 0) {
                throw new ArrayIndexOutOfBoundsException(0);
            }

            String result = "";
            for (int i = 0; i < physicalValue.length; i++) {
                int highNibble = (physicalValue[i] >> 4) & 0xF;
                int lowNibble = physicalValue[i] & 0xF;
                if (highNibble < 10) {
                    result = Integer.toString(highNibble) + result;
                }
                if (lowNibble < 10) {
                    result = Integer.toString(lowNibble) + result;
                }
            }

            return result;

        } catch (Exception e) {
            throw new ConversionException(NumericStringToInteger.class, false, e);
        }
    }

}
