package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A HomeMatic IP frame: a header and a payload.
 */
public interface IHomeMaticIPFrame {

    HomeMaticIPFrameType getFrameType();

    IHomeMaticIPHeader getHeader();

    void setHeader(IHomeMaticIPHeader header);

    byte[] getPayload() throws InvalidParameterLengthException;

    void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException;

    /**
     * @return a buffer holding header and payload, its position after the last byte
     */
    ByteBuffer getRawFrameData() throws InvalidParameterLengthException;
}
