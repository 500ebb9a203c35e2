/*
 * Lists the status data types a status frame can carry, each with its one-byte code and the fixed
 * number of value bytes that follow it. StatusFrame reads exactly getDataLength() bytes per entry,
 * so a wrong length here shifts the parsing of every later entry in the frame.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum StatusDataType {
    TEMPERATURE(0x00, 2),
    TEMPERATURE_HUMIDITY(0x01, 3),
    LEVEL(0x02, 1),
    OPERATING_VOLTAGE(0x03, 1),
    HEATING_CONTROLLER_STATE(0x04, 3),
    VALVE_STATE(0x05, 1),
    ERROR_CODE(0x06, 1),
    LEVEL_WITH_PROFILE(0x07, 2),
    BINARY_WITH_PROFILE(0x08, 1),

    ENERGY_METER(0x09, 10),
    BINARY_GROUP(0x0A, 4),
    SMOKE_DETECTOR_STATE(0x0B, 1),
    TIME_OF_OPERATION(0x0C, 2),
    BINARY(0x0D, 1),

    PERIOD(0x0E, 7),
    ILLUMINATION(0x0F, 2),
    ILLUMINATION_WITH_MORE_DATA(0x10, 4),
    RAINFALL(0x11, 2),
    WIND(0x12, 3),
    COUNTER_VALUE(0x13, 1),		// 1 byte
    SPEED(0x14, 2),
    TWO_LEVEL_WITH_PROFILE(0x15, 3),
    FLAG_REGISTER_24(0x16, 3),
    INPUT_STATUS_BINARY_GROUP(0x17, 1),

    ILLUMINATION_WITH_FILTER(0x18, 8),
    LEVEL_GROUP(0x19, 8),
    ENUMERATION_VALUE_8BIT(0x1A, 1),
    ENUMERATION_GROUP_8BIT(0x1B, 4),
    DOOR_STATUS_WITH_PROFILE(0x1C, 1),
    CURRENT(0x1D, 2),
    VOLTAGE(0x1E, 2),
    FLOW(0x1F, 2),
    TWO_16BIT_LEVEL_WITH_PROFILE(0x20, 5),
    BRIGHTNESS(0x21, 2),

    BRIGHTNESS_WITH_MORE_DATA(0x22, 4),
    CODE_STATUS(0x23, 1),
    PARTICULATE_MATTER(0x24, 10),
    CONCENTRATION(0x25, 2),
    ABSOLUTE_ANGLE(0x26, 1),
    PARTICULATE_MATTER_EXTENDED(0x27, 10),
    HUE_SATURATION_LEVEL_WITH_PROFILE(0x28, 5),
    COLOR_TEMPERATURE_WITH_PROFILE(0x29, 3),


    FLOW_16_BIT(0x2E, 2),
    FLAG_REGISTER_48(0x2F, 6),
    VOC_NOX(0x33, 2),

    // Special value
    EXTENSION(0xFF, 0);

    private static final int DATA_TYPE_MASK = 0xFF;

    private final byte value;
    /**
     * Length in bytes of one value of this type; EXTENSION has 0, so an entry of that type carries
     * no value bytes.
     */
    private final int length;

    StatusDataType(int value, int dataLength) {
        this.value = (byte) value;
        this.length = dataLength;
    }

    public static StatusDataType getByValue(int value) throws InvalidEnumValueException {
        // Both the argument and each stored code are reduced to their low eight bits, so a signed
        // byte and its unsigned int form resolve alike: -1 and 255 both give EXTENSION. An
        // unlisted code such as 0x2A throws InvalidEnumValueException.
        value &= DATA_TYPE_MASK;
        for (StatusDataType contentType : StatusDataType.values()) {
            if ((contentType.getValue() & DATA_TYPE_MASK) == value) {
                return contentType;
            }
        }
        throw new InvalidEnumValueException("Unknown Status Data Type");
    }

    public byte getValue() {
        return value;
    }

    public int getDataLength() {
        return this.length;
    }
}
