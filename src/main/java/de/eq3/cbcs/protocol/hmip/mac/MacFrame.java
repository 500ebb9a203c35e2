/*
 * Pairs a MAC header with a payload and builds the wire form by letting the header write itself
 * into a buffer and then appending getPayload. Typed frames override getPayload and setPayload to
 * encode their own content, so getRawFrameData and toString serialize that content without changes
 * here. The two static helpers let subclasses check lengths before they read a payload.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A HomeMatic IP frame with a MAC header and an uninterpreted payload; the base of all typed frames.
 */
public class MacFrame implements IHomeMaticIPFrame {

    /** The most payload bytes a frame can carry. */
    protected static final int MAX_PAYLOAD_LENGTH = 250;

    /**
     * Any IHomeMaticIPHeader given to setHeader is cast to MacHeader, so another header type
     * throws ClassCastException there.
     */
    private MacHeader header;
    private byte[] payload = new byte[0];

    public MacFrame(MacHeader header) {
        this.header = header;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_MAC;
    }

    @Override
    public MacHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(IHomeMaticIPHeader header) {
        this.header = (MacHeader) header;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        return payload;
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        this.payload = payload;
    }

    @Override
    public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
        // The header's buffer holds 250 bytes with its position after the header, so header plus
        // payload must fit into 250 bytes or ByteBuffer throws BufferOverflowException. The buffer
        // is returned unflipped, with its position after the payload.
        ByteBuffer bb = header.getRawHeaderData();
        bb.put(getPayload());
        return bb;
    }

    /**
     * Reads {@code length} bytes from {@code offset}, failing if the data is too short.
     */
    protected static byte[] readBytes(byte[] data, int offset, int length) throws InvalidParameterLengthException {
        // Covers null, negative values and a too-short array. For example, a 10-byte payload with
        // offset 1 and length 12 needs 13 bytes and throws.
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw new InvalidParameterLengthException(String.format("Payload too short: %d bytes needed from index %d", length, offset));
        }
        return ByteArrayUtils.readBytes(data, offset, length);
    }

    /**
     * Fails if the payload is shorter than {@code length} bytes.
     */
    protected static void requireLength(byte[] data, int length) throws InvalidParameterLengthException {
        if (data == null || data.length < length) {
            throw new InvalidParameterLengthException(String.format("Payload must be at least %d bytes long", length));
        }
    }

    @Override
    public String toString() {
        try {
            // If building the payload fails, the output falls back to the frame type and header so
            // that logging a half-filled frame still yields text.
            return String.format("%s : %s : %s", getFrameType(), header, ByteArrayUtils.getHexString(getPayload()));
        } catch (InvalidParameterLengthException | RuntimeException e) {
            return String.format("%s : %s", getFrameType(), header);
        }
    }
}
