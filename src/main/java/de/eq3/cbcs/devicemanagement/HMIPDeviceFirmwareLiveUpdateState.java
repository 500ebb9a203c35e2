/*
 * Numbers the four live update states from 0 to 3; getValue returns that number, which matches
 * declaration order.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * Firmware live update state of a device
 */
public enum HMIPDeviceFirmwareLiveUpdateState {
    UP_TO_DATE(0),
    NEW_FIRMWARE_AVAILABLE(1),
    DELIVER_FIRMWARE_IMAGE(2),
    LIVE_UPDATE_NOT_SUPPORTED(3);

    private final int value;

    private HMIPDeviceFirmwareLiveUpdateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
