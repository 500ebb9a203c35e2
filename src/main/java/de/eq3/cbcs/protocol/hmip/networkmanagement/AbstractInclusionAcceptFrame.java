package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Answer of the access point to an inclusion request. Payload: the accept data as the radio
 * module or the key server computed them (new address, sequence number and key material,
 * encrypted and authenticated for the joining device).
 */
public abstract class AbstractInclusionAcceptFrame extends MacFrame {

    private byte[] acceptData = new byte[0];

    protected AbstractInclusionAcceptFrame(NetworkManagementHeader header) {
        super(header);
    }

    protected AbstractInclusionAcceptFrame(byte[] source, byte[] destination, NetworkManagementFrameType frameType) {
        super(new NetworkManagementHeader(source, destination, frameType));
    }

    public void setAcceptData(byte[] acceptData) {
        this.acceptData = acceptData;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        return acceptData;
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, 1);
        acceptData = payload;
    }
}
