package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Inclusion request of a device that takes network keys; carries the MICs of the joining device
 * parts of the network master key and the network local key.
 */
public class InclusionRequestFrame extends AbstractInclusionRequestFrame {

    private byte[] micMasterKeyJD = new byte[MIC_LENGTH];
    private byte[] micLocalKeyJD = new byte[MIC_LENGTH];

    public InclusionRequestFrame(NetworkManagementHeader header) {
        super(header);
    }

    public InclusionRequestFrame(byte[] source) {
        super(source, NetworkManagementFrameType.INCLUSION_REQUEST);
    }

    public byte[] getMicMasterKeyJD() {
        return micMasterKeyJD;
    }

    public void setMicMasterKeyJD(byte[] micMasterKeyJD) {
        this.micMasterKeyJD = micMasterKeyJD;
    }

    public byte[] getMicLocalKeyJD() {
        return micLocalKeyJD;
    }

    public void setMicLocalKeyJD(byte[] micLocalKeyJD) {
        this.micLocalKeyJD = micLocalKeyJD;
    }

    @Override
    protected byte[][] getMics() {
        return new byte[][] { micMasterKeyJD, micLocalKeyJD };
    }

    @Override
    protected void setMics(byte[][] mics) {
        micMasterKeyJD = mics[0];
        micLocalKeyJD = mics[1];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_INCLUSION_REQUEST;
    }
}
