package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * How a device listens for frames; the low nibble of an operation mode byte.
 */
public enum ListenerMode {
    PERMANENT_LISTENER(0x00),
    CYCLIC_LISTENER(0x01),
    SINGLE_BURST_LISTENER(0x02),
    TRIPLE_BURST_LISTENER(0x03),
    CYCLIC_AND_SINGLE_BURST_LISTENER(0x04),
    CYCLIC_AND_TRIPLE_BURST_LISTENER(0x05),
    EVENT_LISTENER(0x06),
    EVENT_LISTENER_WITH_POWER_SAVE(0x07),
    PERMANENT_LISTENER_WIRED(0x08),
    PERMANENT_LISTENER_BACKBONE(0x09);

    private final byte value;

    ListenerMode(int value) {
        this.value = (byte) value;
    }

    public static ListenerMode getByValue(int value) throws InvalidEnumValueException {
        for (ListenerMode mode : ListenerMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Listener Mode: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }

    /** @return whether a device in this mode does not listen all the time (it needs bursts or its own wake up) */
    public boolean isNonPermanentListener() {
        return this != PERMANENT_LISTENER && this != PERMANENT_LISTENER_WIRED && this != PERMANENT_LISTENER_BACKBONE;
    }
}
