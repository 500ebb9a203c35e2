/*
 * Maps the one-byte type codes of device specific direct execution data to constants and back.
 * DirectExecutionCommandFrame writes getValue() as each entry's type byte and resolves received
 * type bytes with getByValue.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Data types of the device specific data of a direct execution command.
 */
public enum DirectExecutionDataType {
    LOGIC(0x00),
    LEVEL(0x01),
    LEVEL_16BIT(0x02),
    TEMPERATURE_SET_POINT(0x03),
    DIFFERENTIAL_TEMPERATURE(0x04),
    DURATION(0x05),
    PERIOD(0x06),
    UNSIGNED_INTEGER_8(0x07),
    UNSIGNED_INTEGER_16BIT(0x08),
    SIGNED_INTEGER_16(0x09),
    ENUMERATION(0x0A),
    TWO_4_BIT_ENUMERATION(0x0B),
    ADDRESS(0x0C),
    HUE(0x0D),
    COLOR_TEMPERATURE(0x0E),
    FLAG_REGISTER_8(0x0F),
    FLAG_REGISTER_24(0x10),
    FLAG_REGISTER_48(0x11),
    REPETITIONS_AND_INTERVAL(0x12),
    OUTPUT_LIST_WITH_REPETITIONS(0x13),
    TEXT_BLOCK(0x14);

    private final byte value;

    DirectExecutionDataType(int value) {
        // Codes are given as int literals and narrowed to a byte; every code here fits, from 0x00
        // to 0x14.
        this.value = (byte) value;
    }

    /**
     * Searches all constants in turn; the stored byte is widened to int for the comparison, so a
     * received byte passed in directly matches its constant. An unknown code raises
     * InvalidEnumValueException with the code in hex.
     */
    public static DirectExecutionDataType getByValue(int value) throws InvalidEnumValueException {
        for (DirectExecutionDataType type : DirectExecutionDataType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Direct Execution Data Type: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }
}
