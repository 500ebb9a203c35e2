/*
 * Maps the request type byte of a configuration frame to a constant and back: each constant keeps
 * its code as a byte, and getByValue scans all constants for a matching code.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Request type of a configuration frame, the second payload byte.
 */
public enum ConfigurationRequestType {
    CREATE_LINK(0x01),
    REMOVE_LINK(0x02),
    REQUEST_LINK_PARTNER_LIST(0x03),
    CONFIGURATION_DATA_REQUEST(0x04),
    START_PARAMETER_SETTING(0x05),
    COMMIT_PARAMETER_SETTING(0x06),
    SET_PARAMETER_BY_OFFSET(0x07),
    SET_PARAMETER_BY_INDEX(0x08),
    REQUEST_REPORT_SGTIN(0x09),
    RESPONSE_LINK_PARTNER_LIST(0x0A),
    RESPONSE_CONFIGURATION_DATA(0x0B),
    REPORT_LINK_PARTNER_PROBLEM(0x0C),
    REQUEST_CONFIG_UPDATE(0x0D),
    REPORT_CONFIGURATION_CHANGE(0x0E);

    private final byte value;

    ConfigurationRequestType(int value) {
        this.value = (byte) value;
    }

    /**
     * Compares each stored byte, widened to int, with the argument, so getByValue(0x0B) returns
     * RESPONSE_CONFIGURATION_DATA; all codes lie between 0x01 and 0x0E, so the widening never
     * changes their sign.
     */
    public static ConfigurationRequestType getByValue(int value) throws InvalidEnumValueException {
        for (ConfigurationRequestType type : ConfigurationRequestType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Configuration Request Type: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }
}
