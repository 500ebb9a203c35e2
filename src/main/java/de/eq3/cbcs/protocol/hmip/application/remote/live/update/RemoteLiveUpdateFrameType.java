/*
 * Maps the low nibble of a remote live update payload's first byte to a frame type and back. The
 * base frame's setPayload looks up that nibble and rejects a payload whose type differs from the
 * frame's own.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of a remote live update frame, the low nibble of the first payload byte.
 */
public enum RemoteLiveUpdateFrameType {
    REMOTE_UPDATE_INIT(0x00),
    REMOTE_UPDATE_DATA_PART(0x01),
    REMOTE_UPDATE_DATA_PAGE_END(0x02),
    REMOTE_UPDATE_STATUS_EVENT(0x03),
    REMOTE_UPDATE_END(0x04),
    REMOTE_UPDATE_ABORT(0x05);

    private final byte value;

    RemoteLiveUpdateFrameType(int value) {
        this.value = (byte) value;
    }

    /**
     * Does a linear search over the six constants, comparing each stored byte with value.
     * RemoteLiveUpdateFrame passes payload[0] & 0x0F, so a first byte of 0x31 gives 0x01, which is
     * REMOTE_UPDATE_DATA_PART, and nibbles 0x06 to 0x0F throw.
     */
    public static RemoteLiveUpdateFrameType getByValue(int value) throws InvalidEnumValueException {
        for (RemoteLiveUpdateFrameType type : RemoteLiveUpdateFrameType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // %X prints the value as given, so a masked nibble prints as a single hex digit.
        throw new InvalidEnumValueException(String.format("Unknown Remote Live Update Frame Type: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }
}
