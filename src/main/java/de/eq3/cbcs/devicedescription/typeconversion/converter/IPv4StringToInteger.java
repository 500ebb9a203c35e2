/*
 * Converts between a dotted IPv4 string and its four bytes, kept in the order written. Both
 * directions catch any failure, including a malformed string, an out-of-range part or a null
 * argument, and rethrow it as a ConversionException that names the direction, so callers only
 * handle that one checked type.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

/**
 * Type converter for an IPv4 address in dotted notation ("a.b.c.d") to its 4 bytes and back.
 */
public class IPv4StringToInteger implements ITypeConverter {

    private static final int ADDRESS_LENGTH = 4;

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException {
        try {
            // Limit -1 keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
            // rejected instead of passing as four.
            String[] parts = logicalValue.toString().trim().split("\\.", -1);
            if (parts.length != ADDRESS_LENGTH) {
                throw new IllegalArgumentException("not an IPv4 address: " + logicalValue);
            }
            byte[] result = new byte[ADDRESS_LENGTH];
            for (int i = 0; i < ADDRESS_LENGTH; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) {
                    throw new IllegalArgumentException("not an IPv4 address: " + logicalValue);
                }
                // Parts from 128 to 255 wrap to negative bytes, e.g. 200 becomes -56; the mask
                // with 0xFF on the way back restores 200.
                result[i] = (byte) part;
            }
            return result;
        } catch (Exception e) {
            throw new ConversionException(IPv4StringToInteger.class, true, e);
        }
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException {
        try {
            // Longer arrays are accepted, and only their first four bytes are read.
            if (physicalValue.length < ADDRESS_LENGTH) {
                throw new IllegalArgumentException("an IPv4 address has 4 bytes, not " + physicalValue.length);
            }
            StringBuilder address = new StringBuilder();
            for (int i = 0; i < ADDRESS_LENGTH; i++) {
                if (i > 0) {
                    address.append('.');
                }
                address.append(physicalValue[i] & 0xFF);
            }
            return address.toString();
        } catch (Exception e) {
            throw new ConversionException(IPv4StringToInteger.class, false, e);
        }
    }
}
