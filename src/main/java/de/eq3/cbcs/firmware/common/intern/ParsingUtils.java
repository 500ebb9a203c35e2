package de.eq3.cbcs.firmware.common.intern;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Parsing of the number fields of the firmware file format: written as hex with a "0x" prefix (or
 * plain decimal), at most 32 bits.
 */
public final class ParsingUtils {

    private static final String HEX_PREFIX = "0x";

    private ParsingUtils() {
    }

    /**
     * Parses "0x..." as hex, anything else as decimal.
     *
     * @throws InvalidParameterLengthException if the value is missing or does not fit into 32 bits
     * @throws NumberFormatException if the value is no number
     */
    public static int getIntegerValue(final String value) throws InvalidParameterLengthException {
        if (value == null || value.trim().isEmpty()) {
            throw new InvalidParameterLengthException("number value is missing");
        }
        final String trimmed = value.trim();
        final long parsed;
        if (trimmed.regionMatches(true, 0, HEX_PREFIX, 0, HEX_PREFIX.length())) {
            final String digits = trimmed.substring(HEX_PREFIX.length());
            if (digits.isEmpty() || digits.length() > 8) {
                throw new InvalidParameterLengthException("hex value " + trimmed + " must have 1 to 8 digits");
            }
            parsed = Long.parseLong(digits, 16);
        } else {
            parsed = Long.parseLong(trimmed);
            if (parsed < Integer.MIN_VALUE || parsed > 0xFFFFFFFFL) {
                throw new InvalidParameterLengthException("value " + trimmed + " does not fit into 32 bits");
            }
        }
        return (int) parsed;
    }

    /**
     * @return the value as "0x" and upper-case hex digits, zero-padded to the given number of bits
     */
    public static String getHexStringWithPefix(final int value, final int bits) {
        final int digits = Math.max(1, bits / 4);
        final long masked = bits >= 32 ? value & 0xFFFFFFFFL : value & ((1L << bits) - 1);
        return HEX_PREFIX + String.format("%0" + digits + "X", masked);
    }
}
