package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of a network management frame, the first byte after the MAC header. Frames of the
 * inclusion (sent before a device has keys) have values below 0xF0, the others 0xF0 and above.
 */
public enum NetworkManagementFrameType {
    DEVICE_INCLUSION_REQUEST(0x01),
    INCLUSION_REQUEST(0x02),
    BACKBONE_INCLUSION_REQUEST(0x03),
    RETRIGGER_DEVICE_INCLUSION(0x04),
    FORWARDED_DEVICE_INCLUSION_REQUEST(0x05),
    DEVICE_INCLUSION_ACCEPT(0x11),
    INCLUSION_ACCEPT(0x12),
    BACKBONE_INCLUSION_ACCEPT(0x13),
    FORWARDED_DEVICE_INCLUSION_ACCEPT(0x15),
    DEVICE_INCLUSION_CONFIRMATION(0x21),
    PAIRING_CONFIRMATION(0x22),
    DEVICE_EXCLUDE_REQUEST(0xF1),
    DEVICE_EXCLUDE_READY(0xF2),
    DEVICE_EXCLUDE_CONCLUDE(0xF3);

    private final byte value;

    NetworkManagementFrameType(int value) {
        this.value = (byte) value;
    }

    public static NetworkManagementFrameType getByValue(int value) throws InvalidEnumValueException {
        for (NetworkManagementFrameType type : NetworkManagementFrameType.values()) {
            if (type.getValue() == (byte) value) {
                return type;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Network Management Frame Type: 0x%X", value & 0xFF));
    }

    public byte getValue() {
        return value;
    }
}
