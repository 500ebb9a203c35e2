/*
 * Carries one chunk of firmware data in a remote live update. The inherited getPayload writes the
 * type byte 0x01 and then calls writeContent, which appends the chunk. The inherited setPayload
 * first checks that type nibble and then calls readContent at index 1, which keeps every byte that
 * follows as the chunk.
 */
package de.eq3.cbcs.protocol.hmip.application.remote.live.update;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A part of a firmware data page. Content: the data part.
 */
public class RemoteLiveUpdateDataPartFrame extends RemoteLiveUpdateFrame {

    /**
     * Empty until set or parsed, so a new frame's payload is only the type byte.
     */
    private byte[] dataPart = new byte[0];

    public byte[] getDataPart() {
        return dataPart;
    }

    public void setDataPart(byte[] dataPart) {
        // The array is stored as given, so later changes by the caller show up in the next
        // getPayload.
        this.dataPart = dataPart;
    }

    public RemoteLiveUpdateDataPartFrame(ApplicationHeader header) {
        super(header, RemoteLiveUpdateFrameType.REMOTE_UPDATE_DATA_PART);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        // The base buffer holds 250 bytes and one is already used by the type byte, so a chunk
        // longer than 249 bytes makes ByteBuffer throw BufferOverflowException.
        bb.put(dataPart);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The chunk is every payload byte after the type byte, so a payload of only the type byte
        // gives an empty chunk.
        dataPart = ByteArrayUtils.readToEnd(payload, index);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_REMOTE_LIVE_UPDATE_DATA_PART;
    }
}
