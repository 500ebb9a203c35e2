/*
 * Device inclusion request with no content after the operation mode and a single MIC. The shared
 * base therefore lays out the fields from the SGTIN through the operation mode, then the nonce,
 * this MIC and the OTK, 37 bytes in total. getMics and setMics wrap the one MIC in an array and
 * unwrap it from index 0.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Inclusion request of a device; carries one MIC of the joining device secret.
 */
public class DeviceInclusionRequestFrame extends AbstractInclusionRequestFrame {

    private byte[] micJD = new byte[MIC_LENGTH];

    public DeviceInclusionRequestFrame(NetworkManagementHeader header) {
        super(header);
    }

    public DeviceInclusionRequestFrame(byte[] source) {
        super(source, NetworkManagementFrameType.DEVICE_INCLUSION_REQUEST);
    }

    public byte[] getMicJD() {
        return micJD;
    }

    public void setMicJD(byte[] micJD) {
        this.micJD = micJD;
    }

    @Override
    protected byte[][] getMics() {
        return new byte[][] { micJD };
    }

    @Override
    protected void setMics(byte[][] mics) {
        // setPayload passes an array sized from getMics, so index 0 is the only entry.
        micJD = mics[0];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_REQUEST;
    }
}
