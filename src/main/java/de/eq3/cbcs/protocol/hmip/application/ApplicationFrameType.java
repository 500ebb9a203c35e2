/*
 * Maps each application frame type to its one-byte code, and resolves a code back to its constant
 * by a linear scan of values(); when nothing matches it throws InvalidEnumValueException with the
 * code in hex.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum ApplicationFrameType {
    CONFIGURATION(0x01),
    ANSWER(0x02),
    STATUS(0x05),
    DIRECT_EXECUTION_COMMAND(0x06),
    UNCONDITIONAL_SWITCH_COMMAND(0x08),
    CONDITIONAL_SWITCH_COMMAND(0x09),
    LEVEL_COMMAND(0x0A),
    HEATING_CONTROLLER_MODE(0x0E),
    OEM_CONTAINER(0x10),
    SERVICE(0x20),
    STATUS_REQUEST(0x21),
    SIMMULATION(0x22),
    TIME_INFO(0x23),
    REMOTE_LIVE_UPDATE(0x3E),
    OTAU_COMMAD(0x3F),;

    private final byte value;

    ApplicationFrameType(int value) {
        this.value = (byte) value;
    }

    public static ApplicationFrameType getByValue(int value) throws InvalidEnumValueException {
        for (ApplicationFrameType contentType : ApplicationFrameType.values()) {
            // The stored byte is widened to int for this comparison; every code here is below
            // 0x80, so signed and unsigned readings agree.
            if (contentType.getValue() == value) {
                return contentType;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Application Frame Type: 0x%X", value));
    }

    public byte getValue() {
        return this.value;
    }
}
