/*
 * Maps the code byte of a status event frame to one of three events and back.
 * RemoteLiveUpdateStatusEventFrame reads and writes this byte, and it adds device data only for
 * UPDATE_ABORT.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Event a remote update module (the next hop that updates a device) reports.
 */
public enum RemoteLiveUpdateStatusEventCode {
    UPDATE_INITIALIZED_FOR_SGTIN(0x00),
    UPDATE_ABORT(0x01),
    TIMEOUT_REMOTE_UPDATE_MODULE_ABORT(0x02);

    private final byte value;

    RemoteLiveUpdateStatusEventCode(int value) {
        this.value = (byte) value;
    }

    /**
     * Compares each constant's byte with the int it is given. The status frame passes a
     * sign-extended payload byte, so 0x01 matches UPDATE_ABORT, while a byte such as 0xFF arrives
     * as -1, matches nothing and throws.
     */
    public static RemoteLiveUpdateStatusEventCode getByValue(int value) throws InvalidEnumValueException {
        for (RemoteLiveUpdateStatusEventCode code : RemoteLiveUpdateStatusEventCode.values()) {
            if (code.getValue() == value) {
                return code;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Remote Live Update Status Event Code: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }
}
