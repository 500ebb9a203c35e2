/*
 * Maps a compressed ICMP type byte to one of three types. ICMPHeader reads and writes this byte
 * right after the MAC header.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of a compressed ICMP frame (values as in ICMPv6).
 */
public enum ICMPType {
    DESTINATION_UNREACHABLE(0x01),
    ROUTER_ADVERTISEMENT(0x86),
    NEIGHBOR_ADVERTISEMENT(0x88);

    private final byte value;

    ICMPType(int value) {
        this.value = (byte) value;
    }

    public static ICMPType getByValue(int value) throws InvalidEnumValueException {
        for (ICMPType type : ICMPType.values()) {
            // Values above 0x7F are stored as negative bytes, so both sides are cast to byte. For
            // example, 0x86 and a parsed byte of -122 both become -122 and match
            // ROUTER_ADVERTISEMENT.
            if (type.getValue() == (byte) value) {
                return type;
            }
        }
        // Masking with 0xFF prints a negative byte as two hex digits.
        throw new InvalidEnumValueException(String.format("Unknown ICMP Type: 0x%X", value & 0xFF));
    }

    public byte getValue() {
        return value;
    }
}
