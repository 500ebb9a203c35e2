/*
 * Maps the low nibble of the first MAC header byte to one of four content types. MacHeader reads
 * the whole byte through getByValue and writes the value back below the extension control nibble.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Content type of a MAC frame, the low nibble of the first header byte.
 */
public enum FrameContentType {
    HM_IP_APPLICATION(0x00),
    HM_IP_NETWORK_MANAGEMENT(0x01),
    HM_IP_ROUTE_MANAGEMENT(0x02),
    COMPRESSED_ICMP(0x03);

    private static final int CONTENT_TYPE_MASK = 0x0F;

    private final byte value;

    FrameContentType(int value) {
        this.value = (byte) value;
    }

    public static FrameContentType getByValue(int value) throws InvalidEnumValueException {
        // Masking lets a caller pass the full header byte: 0x13 gives 0x3, which is
        // COMPRESSED_ICMP, while the high nibble (the address extension control) is dropped.
        int masked = value & CONTENT_TYPE_MASK;
        for (FrameContentType contentType : FrameContentType.values()) {
            if (contentType.getValue() == masked) {
                return contentType;
            }
        }
        // Nibbles 4 to 15 match no constant and end up here.
        throw new InvalidEnumValueException(String.format("Unknown Frame Content Type: 0x%X", masked));
    }

    public byte getValue() {
        return value;
    }
}
