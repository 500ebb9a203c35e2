package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Remote live update frame: a firmware update of a device through a remote update module.
 * Payload: [0] remote live update frame type (bits 3..0), then the content of the type.
 */
public abstract class RemoteLiveUpdateFrame extends MacFrame {

    private final RemoteLiveUpdateFrameType liveUpdateFrameType;

    protected RemoteLiveUpdateFrame(ApplicationHeader header, RemoteLiveUpdateFrameType liveUpdateFrameType) {
        super(header);
        this.liveUpdateFrameType = liveUpdateFrameType;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        ByteBuffer bb = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);
        bb.put(liveUpdateFrameType.getValue());
        writeContent(bb);
        return ByteArrayUtils.getUsedData(bb);
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, 1);
        if (RemoteLiveUpdateFrameType.getByValue(payload[0] & 0x0F) != liveUpdateFrameType) {
            throw new InvalidEnumValueException("Payload is no " + liveUpdateFrameType + " frame");
        }
        readContent(payload, 1);
    }

    /** Writes the content after the type byte; nothing by default. */
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
    }

    /** Reads the content starting at {@code index}; nothing by default. */
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE;
    }
}
