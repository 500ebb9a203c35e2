/*
 * Builds and parses the content of the remote live update init frame, which follows the type byte
 * that the base class writes and checks. The content has a fixed 23 byte layout (2 timeout, 3
 * version, 6 nonce and 12 SGTIN bytes), written by writeContent and read back by readContent at
 * the same offsets.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Starts a remote live update. Content: [2] timeout in seconds, [1] major, [1] minor, [1] patch firmware version, [6] nonces, [12] SGTIN of the device under update.
 */
public class RemoteLiveUpdateInitFrame extends RemoteLiveUpdateFrame {

    private static final int NONCES_LENGTH = 6;
    private static final int SGTIN_LENGTH = 12;

    private int timeout;
    private int firmwareVersionMajor;
    private int firmwareVersionMinor;
    private int firmwareVersionPatch;
    /**
     * Starts as a zero-filled array of the required length; the setter stores the given array
     * itself, so its length is checked only when the frame is written.
     */
    private byte[] nonces = new byte[NONCES_LENGTH];
    private byte[] deviceUnderUpdateSgtin = new byte[SGTIN_LENGTH];

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getFirmwareVersionMajor() {
        return firmwareVersionMajor;
    }

    public void setFirmwareVersionMajor(int firmwareVersionMajor) {
        this.firmwareVersionMajor = firmwareVersionMajor;
    }

    public int getFirmwareVersionMinor() {
        return firmwareVersionMinor;
    }

    public void setFirmwareVersionMinor(int firmwareVersionMinor) {
        this.firmwareVersionMinor = firmwareVersionMinor;
    }

    public int getFirmwareVersionPatch() {
        return firmwareVersionPatch;
    }

    public void setFirmwareVersionPatch(int firmwareVersionPatch) {
        this.firmwareVersionPatch = firmwareVersionPatch;
    }

    public void setNonces(byte[] nonces) {
        this.nonces = nonces;
    }

    public byte[] getDeviceUnderUpdateSgtin() {
        return deviceUnderUpdateSgtin;
    }

    public void setDeviceUnderUpdateSgtin(byte[] deviceUnderUpdateSgtin) {
        this.deviceUnderUpdateSgtin = deviceUnderUpdateSgtin;
    }

    public RemoteLiveUpdateInitFrame(ApplicationHeader header) {
        super(header, RemoteLiveUpdateFrameType.REMOTE_UPDATE_INIT);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(ByteArrayUtils.getBytes(timeout, 2));
        // The cast keeps only the low 8 bits, so a version part of 256 would be sent as 0.
        bb.put((byte) firmwareVersionMajor);
        bb.put((byte) firmwareVersionMinor);
        bb.put((byte) firmwareVersionPatch);
        // Nonces and SGTIN go through a length check before being put, so each one keeps the
        // offsets that readContent expects.
        ByteArrayUtils.validateParameterLength(nonces, NONCES_LENGTH, "Nonces");
        bb.put(nonces);
        ByteArrayUtils.validateParameterLength(deviceUnderUpdateSgtin, SGTIN_LENGTH, "SGTIN");
        bb.put(deviceUnderUpdateSgtin);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // Takes the 23 content bytes (5 + 6 + 12) starting at index; the offsets below count from
        // this array: timeout 0..1, versions 2..4, nonces 5..10, SGTIN 11..22.
        byte[] content = readBytes(payload, index, 5 + NONCES_LENGTH + SGTIN_LENGTH);
        timeout = ByteArrayUtils.readInt(content, 0, 2);
        // The mask reads each version byte as 0..255, so 0xC8 gives 200 rather than -56.
        firmwareVersionMajor = content[2] & 0xFF;
        firmwareVersionMinor = content[3] & 0xFF;
        firmwareVersionPatch = content[4] & 0xFF;
        nonces = ByteArrayUtils.readBytes(content, 5, NONCES_LENGTH);
        deviceUnderUpdateSgtin = ByteArrayUtils.readBytes(content, 5 + NONCES_LENGTH, SGTIN_LENGTH);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_INIT;
    }
}
