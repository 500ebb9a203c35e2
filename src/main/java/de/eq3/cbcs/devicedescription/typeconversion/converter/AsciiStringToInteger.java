package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The Class AsciiStringToInteger maps a ascii string to a byte array.
 */
public class AsciiStringToInteger implements ITypeConverter {
    /**
     * The charset which is used to represent a platform dependent native string as bytes.
     */
    private final static Charset STRING_CHARSET = StandardCharsets.ISO_8859_1;
    /**
     * The length.
     */
    final int length;

    /**
     * Instantiates a new ascii string to integer converter. The whole length is needed.
     */
    public AsciiStringToInteger() {
        // A length of 0 selects automatic sizing in convertLogicalToPhysical.
        this.length = 0;
    }

    /**
     * Instantiates a new ascii string to integer converter. A specified length is needed.
     *
     * @param lenght the lenght
     */
    public AsciiStringToInteger(int lenght) {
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

            // get bytes from string
            byte[] temp = value.getBytes(STRING_CHARSET);

            // auto allocation needed
            int length = this.length;
            // Automatic size is the ISO-8859-1 byte count plus one, so one zero byte always
            // follows the text: "AB" becomes 41 42 00.
            if (length == 0) {
                length = (temp.length + 1);
            }

            // convert string
            byte[] result = new byte[length];
            // A fixed length truncates longer input and leaves the unused tail as zero bytes.
            for (int i = 0; i < result.length; i++) {
                if (i >= temp.length) {
                    break;
                }
                result[i] = temp[i];
            }

            return result;

        } catch (Exception e) {
            // Any failure, including null input, is wrapped; the flag is true on every
            // logical-to-physical path in these converters and false on the reverse.
            throw new ConversionException(AsciiStringToInteger.class, true, e);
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

            // Empty input is rejected here so that it surfaces as a ConversionException.
            if (physicalValue.length == 0) {
                throw new ArrayIndexOutOfBoundsException(0);
            }

            int end = physicalValue.length;
            // Trailing zero bytes count as padding and are stripped; zero bytes inside the text
            // are kept.
            while (end > 0 && physicalValue[end - 1] == 0) {
                end--;
            }
            String result = new String(physicalValue, 0, end, STRING_CHARSET);

            return result;

        } catch (Exception e) {
            throw new ConversionException(AsciiStringToInteger.class, false, e);
        }
    }

}
