/*
 * Holds the channel index of a status request and converts it to and from a one-byte payload.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Request for the status of a channel. Payload: [0] channel index.
 */
public class RequestStatusFrame extends MacFrame {

    private byte channelIndex;

    public RequestStatusFrame(ApplicationHeader header) {
        super(header);
    }

    public byte getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(byte channelIndex) {
        this.channelIndex = channelIndex;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // The payload is exactly the channel index byte.
        return new byte[] { channelIndex };
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, 1);
        // Only the first byte is read; any further bytes are ignored.
        channelIndex = payload[0];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_STATUS_REQUEST;
    }
}
