package de.eq3.cbcs.protocol.hmip.application;

/**
 * Names the service codes and, for each, the service code expected as its application-level
 * answer, or 0xFF when no answer is expected; getByValue masks an incoming code and falls back to
 * INVALID_OR_UNKNOWN instead of throwing.
 */
public enum ServiceType {

    REQUEST_DEVICE_INFO(0x00, 0x01),
    REPORT_DEVICE_INFO(0x01),
    REPORT_DEVICE_INFO_WITH_SGTIN(0x02),

    EMC_COMMAND(0x03),
    EMC_DATA(0x04),

    REQUEST_TIME(0x05),

    REQUEST_STATISTICS(0x06, 0x07),
    REPORT_STATISTICS(0x07),

    REBOOT(0x09),

    EXECUTE_TEST_STEP(0x80, 0x81),
    REPORT_TEST_RESULT(0x81),
    SET_TESTSTATUS(0x82, 0x83),
    REPORT_TESTSTATUS(0x83),
    REQUEST_TESTSTATUS(0x84, 0x83),

    // special value
    INVALID_OR_UNKNOWN(0xFF);

    private static final byte UNIDIRECTIONAL_ACK_VALUE = (byte) 0xFF;
    private final byte value;
    private final byte acknowledgmentValue;

    ServiceType(int value, int acknowledgmentValue) {
        this.value = (byte) value;
        this.acknowledgmentValue = (byte) acknowledgmentValue;
    }

    ServiceType(int value) {
        this.value = (byte) value;
        this.acknowledgmentValue = UNIDIRECTIONAL_ACK_VALUE;
    }

    public static ServiceType getByValue(int value) {
        // The mask clears bits 4 to 6 before comparing, so 0x15 resolves to REQUEST_TIME (0x05)
        // and the signed byte 0x94 resolves to REQUEST_TESTSTATUS (0x84).
        byte bitMask = (byte) 0x8F;
        for (ServiceType contentType : ServiceType.values()) {
            if (contentType.getValue() == (value & bitMask)) {
                return contentType;
            }
        }
        return INVALID_OR_UNKNOWN;
    }

    public byte getValue() {
        return value;
    }

    public byte getAckValue() {
        return acknowledgmentValue;
    }

    /**
     * True when the given type is the one this type expects as its answer, e.g.
     * REQUEST_DEVICE_INFO with REPORT_DEVICE_INFO.
     */
    public boolean isAcknowledgment(ServiceType serviceType) {
        return acknowledgmentValue == serviceType.getValue();
    }

    public boolean isApplicationResponseRequsted() {
        return acknowledgmentValue != UNIDIRECTIONAL_ACK_VALUE;
    }
}
