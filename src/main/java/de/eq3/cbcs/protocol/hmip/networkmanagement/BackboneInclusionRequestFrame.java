/*
 * Backbone inclusion request that adds one content byte after the operation mode and carries two
 * MICs, the master key MIC first. The base class calls writeRequestContent and readRequestContent
 * at the point where that byte belongs, and getMics and setMics keep the MIC order the base writes
 * and reads. The payload totals 12+2+2+3+1+1+1+4+4+4+8 = 42 bytes.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Inclusion request of a LAN router; like an inclusion request, with one more byte after the operation
 * mode that tells which inclusion data the router requests (bit 0 radio address and sequence number,
 * bit 1 backbone address and backbone sequence number).
 */
public class BackboneInclusionRequestFrame extends AbstractInclusionRequestFrame {

    private byte requestedInclusionData;
    private byte[] micMasterKeyJD = new byte[MIC_LENGTH];
    private byte[] micLocalKeyJD = new byte[MIC_LENGTH];

    public BackboneInclusionRequestFrame(NetworkManagementHeader header) {
        super(header);
    }

    public BackboneInclusionRequestFrame(byte[] source) {
        super(source, NetworkManagementFrameType.BACKBONE_INCLUSION_REQUEST);
    }

    public byte getRequestedInclusionData() {
        return requestedInclusionData;
    }

    public void setRequestedInclusionData(byte requestedInclusionData) {
        this.requestedInclusionData = requestedInclusionData;
    }

    @Override
    protected void writeRequestContent(ByteBuffer bb) {
        bb.put(requestedInclusionData);
    }

    @Override
    protected int readRequestContent(byte[] payload, int index) throws InvalidParameterLengthException {
        // Reads exactly one byte and returns index + 1, so the base continues with the nonce right
        // after it.
        requestedInclusionData = readBytes(payload, index, 1)[0];
        return index + 1;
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
        // This order is the frame order, master key MIC then local key MIC, and setMics relies on
        // it.
        return new byte[][] { micMasterKeyJD, micLocalKeyJD };
    }

    @Override
    protected void setMics(byte[][] mics) {
        // Index 0 and index 1 must match the order getMics gives, otherwise the two MICs would be
        // swapped.
        micMasterKeyJD = mics[0];
        micLocalKeyJD = mics[1];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_BACKBONE_INCLUSION_REQUEST;
    }
}
