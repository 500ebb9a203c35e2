/*
 * Carries a status event of the remote update module. On writing, the inherited getPayload puts
 * the type byte 0x03, then writeContent adds the code byte and, only for UPDATE_ABORT, the 12
 * SGTIN bytes and the 3 bootloader version bytes. readContent mirrors this from index 1, so an
 * abort payload must be at least 1 + 1 + 12 + 3 = 17 bytes long.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * An event of the remote update module. Content: [1] status event code, then with UPDATE_ABORT [12] SGTIN of the device under update and [3] its bootloader version.
 */
public class RemoteLiveUpdateStatusEventFrame extends RemoteLiveUpdateFrame {

    private static final int SGTIN_LENGTH = 12;
    private static final int BOOTLOADER_VERSION_LENGTH = 3;

    /**
     * Null until parsed, and getPayload fails while it is still null.
     */
    private RemoteLiveUpdateStatusEventCode statusEventCode;
    /**
     * Zero-filled defaults; other event codes leave these arrays as they were before parsing.
     */
    private byte[] deviceUnderUpdateSgtin = new byte[SGTIN_LENGTH];
    private byte[] bootloaderVersion = new byte[BOOTLOADER_VERSION_LENGTH];

    public RemoteLiveUpdateStatusEventCode getStatusEventCode() {
        return statusEventCode;
    }

    public byte[] getDeviceUnderUpdateSgtin() {
        return deviceUnderUpdateSgtin;
    }

    public byte[] getBootloaderVersion() {
        return bootloaderVersion;
    }

    public RemoteLiveUpdateStatusEventFrame(ApplicationHeader header) {
        super(header, RemoteLiveUpdateFrameType.REMOTE_UPDATE_STATUS_EVENT);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(statusEventCode.getValue());
        // Only an abort carries device data, so the other codes give a 2-byte payload.
        if (statusEventCode == RemoteLiveUpdateStatusEventCode.UPDATE_ABORT) {
            bb.put(deviceUnderUpdateSgtin);
            bb.put(bootloaderVersion);
        }
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // readBytes checks that the code byte exists, so a payload with only the type byte throws
        // InvalidParameterLengthException instead of an index error.
        statusEventCode = RemoteLiveUpdateStatusEventCode.getByValue(readBytes(payload, index, 1)[0]);
        if (statusEventCode == RemoteLiveUpdateStatusEventCode.UPDATE_ABORT) {
            // With index 1 the SGTIN takes bytes 2 to 13 and the bootloader version takes bytes 14
            // to 16; a shorter payload makes readBytes throw.
            deviceUnderUpdateSgtin = readBytes(payload, index + 1, SGTIN_LENGTH);
            bootloaderVersion = readBytes(payload, index + 1 + SGTIN_LENGTH, BOOTLOADER_VERSION_LENGTH);
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_STATUS_EVENT;
    }
}
