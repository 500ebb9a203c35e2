/*
 * One-byte answer codes, ACK values below 0x80 and NAK values from 0x80 up; getByValue finds a
 * constant by linear search.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum AnswerType {
    ACK(0x00),
    ACK_DEPRECATED_WITH_STATUS_INFO(0x01),
    NAK(0x80),
    NAK_BUSY(0x81),
    NAK_INVALID_CHANNEL(0x82),
    NAK_OUT_OF_MEMORY(0x83),
    NAK_PEER_UNKNOWN(0x84),
    NAK_OPERATION_NOT_ALLOWED(0x85);

    private final byte value;

    AnswerType(int value) {
        this.value = (byte) value;
    }

    public static AnswerType getByValue(int value) throws InvalidEnumValueException {
        for (AnswerType type : AnswerType.values()) {
            // Comparing as bytes lets both 0x80 and -128 map to NAK.
            if (type.getValue() == (byte) value) {
                return type;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Answer Type: 0x%X", value & 0xFF));
    }

    public byte getValue() {
        return value;
    }
}
