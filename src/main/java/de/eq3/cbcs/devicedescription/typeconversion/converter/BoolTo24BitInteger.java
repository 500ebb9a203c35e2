/*
 * Converts a boolean to a three-byte value and back. True writes the configured bitmask as three
 * bytes, false writes three zero bytes, and decoding treats any set bit inside the mask as true.
 * Both directions wrap any exception, such as a non-Boolean or null input, in a
 * ConversionException whose flag gives the direction.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.util.core.ByteArrayUtils;

public class BoolTo24BitInteger implements ITypeConverter {
    private final int bitmask;

    public BoolTo24BitInteger(final int bitmask) {
        this.bitmask = bitmask;
    }

    @Override
    public byte[] convertLogicalToPhysical(final Object logicalValue) throws ConversionException {
        try {
            final boolean value = ((Boolean) logicalValue).booleanValue();

            if (value) {
                final byte[] result = ByteArrayUtils.getBytes(this.bitmask, 3);
                return result;
            } else {
                return new byte[3];
            }

        } catch (final Exception e) {
            throw new ConversionException(BoolTo24BitInteger.class, true, e);
        }
    }

    @Override
    public Object convertPhysicalToLogical(final byte[] physicalValue) throws ConversionException {
        try {
            // The whole array is read as one integer and bits outside the mask are ignored, so a
            // mask of zero always decodes to false.
            final int bitValue = ByteArrayUtils.readInt(physicalValue, 0, physicalValue.length) & this.bitmask;

            final boolean result = (bitValue != 0);

            return result;

        } catch (final Exception e) {
            throw new ConversionException(BoolTo24BitInteger.class, false, e);
        }
    }

}
