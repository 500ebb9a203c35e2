/*
 * Carries manufacturer specific data as an id byte followed by opaque bytes that this class
 * neither checks nor interprets. getPayload builds the bytes from the id and the data set through
 * the setters, and setPayload splits a received payload back into them.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Container for manufacturer specific data. Payload: [0] OEM id, [1..] OEM data.
 */
public class OemContainerFrame extends MacFrame {

    private byte oemId;
    /**
     * Starts empty so that getPayload yields just the id byte before any data is set.
     */
    private byte[] oemData = new byte[0];

    public OemContainerFrame(ApplicationHeader header) {
        super(header);
    }

    public void setOemId(byte oemId) {
        this.oemId = oemId;
    }

    public byte[] getOemData() {
        return oemData;
    }

    public void setOemData(byte[] oemData) {
        this.oemData = oemData;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // One byte for the id plus the data; with 4 data bytes the payload is 5 bytes long and the
        // data sits at offsets 1 to 4.
        byte[] payload = new byte[1 + oemData.length];
        payload[0] = oemId;
        System.arraycopy(oemData, 0, payload, 1, oemData.length);
        return payload;
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // Only the id byte is required; every byte after it becomes the OEM data.
        requireLength(payload, 1);
        oemId = payload[0];
        oemData = ByteArrayUtils.readToEnd(payload, 1);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_OEM_CONTAINER;
    }
}
