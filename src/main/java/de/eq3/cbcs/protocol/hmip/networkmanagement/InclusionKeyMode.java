/*
 * Lists the four keys an inclusion can be secured with, each mapped to a byte from 0x00 to 0x03
 * that getValue returns.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

/**
 * Key with which an inclusion is secured.
 */
public enum InclusionKeyMode {
    VIA_DEFAULT_KEY(0x00),
    VIA_DEVICE_LOCAL_KEY(0x01),
    VIA_DEVICE_MASTER_KEY(0x02),
    VIA_DEVICE_MASTER_KEY_SERVICE_MODE(0x03);

    private final byte value;

    InclusionKeyMode(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }
}
