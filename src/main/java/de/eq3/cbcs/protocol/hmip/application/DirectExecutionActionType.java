/*
 * Maps each direct-execution action to its one-byte code; getByValue scans values() for the
 * matching constant and throws InvalidEnumValueException when none matches.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum DirectExecutionActionType {

    UNLOCK(0x00),
    LOCK(0x01),
    EXECUTION_START(0x02),
    EXECUTION_STOP(0x03),
    SET_CONFIG_PENDING_LINK_PARTNER(0x04),
    SET_WEEK_PROGRAM_TARGET_CHANNEL_LOCK(0x05),
    IDENTIFY(0x06),
    CLEAR_ERROR(0x07),

    THERMOSTATIC_RADIATOR_VALVE(0x80),
    SMOKE_DETECTOR_EVENT(0x81),
    SMOKE_DETECTOR_COMMAND(0x82),
    ALARM_SIREN_COMMAND(0x83),
    FLOOR_HEATING_COMMAND_1(0x84),
    FLOOR_HEATING_COMMAND_2(0x85),
    EXECUTION_START_WITH_TWO_TARGET_LEVEL(0x86),
    SELF_CALIBRATION(0x87),
    HEATING_CIRCUIT_TYPE_I(0x88),
    HEATING_CIRCUIT_TYPE_II(0x89),
    DOMESTIC_HOT_WATER(0x8A),
    DISPLAY_DATA(0x8B),
    ACOUSTICAL_NOTIFICATION(0x8C),
    EXECUTION_START_WITH_ENUMERATION(0x8D),
    EXECUTION_START_WITH_TWO_TARGET_LEVEL_AND_ENUMERATION(0x8E),
    CODE_COMMAND(0x8F),
    EXECUTION_START_UNIVERSAL_LIGTH(0x90),

    DUMMY_DEVICE_SPECIFIC(0x9F),;

    private final byte value;

    DirectExecutionActionType(int value) {
        this.value = (byte) value;
    }

    public static DirectExecutionActionType getByValue(int value) throws InvalidEnumValueException {
        for (DirectExecutionActionType type : DirectExecutionActionType.values()) {
            // Codes from 0x80 up are stored as negative bytes, and the byte is sign-extended
            // before it is compared with the int. These constants therefore match only the signed
            // byte value: -128, the byte 0x80 read from a frame, finds
            // THERMOSTATIC_RADIATOR_VALVE, while the int 128 finds nothing.
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new InvalidEnumValueException("Unknown Direct Execution Action Type");
    }

    public byte getValue() {
        return this.value;
    }

}
