/*
 * Numbers the seven background firmware update states from 0 to 6, and getValue returns that
 * number, which here equals each constant's position in declaration order.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * Firmware update state of a device (background update)
 */
public enum HMIPDeviceFirmwareUpdateState {
    UP_TO_DATE(0),
    NEW_FIRMWARE_AVAILABLE(1),
    DELIVER_FIRMWARE_IMAGE(2),
    READY_FOR_UPDATE(3),
    DO_UPDATE_PENDING(4),
    PERFORMING_UPDATE(5),
    BACKGROUND_UPDATE_NOT_SUPPORTED(6);

    private final int value;

    private HMIPDeviceFirmwareUpdateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
