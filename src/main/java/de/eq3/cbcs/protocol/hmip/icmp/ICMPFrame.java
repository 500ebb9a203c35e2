/*
 * Holds the payload of a compressed ICMP frame, which is one optional ICMP code byte followed by
 * any remaining data. The ICMP type itself lives in ICMPHeader, so this class handles only what
 * follows the header.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Compressed ICMP frame. Payload: [1] ICMP code (absent if no code is set), [n] further data.
 */
public class ICMPFrame extends MacFrame {

    /**
     * A boxed Byte so that null can mean no code, which gives an empty payload.
     */
    private Byte icmpCode;
    private byte[] icmpData = new byte[0];

    public ICMPFrame(ICMPHeader header) {
        super(header);
    }

    public void setIcmpCode(byte icmpCode) {
        this.icmpCode = icmpCode;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // With no code set, icmpData is not written either, so the payload is empty.
        if (icmpCode == null) {
            return new byte[0];
        }
        byte[] payload = new byte[1 + icmpData.length];
        payload[0] = icmpCode;
        System.arraycopy(icmpData, 0, payload, 1, icmpData.length);
        return payload;
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // An empty payload clears the code; otherwise the first byte is the code and everything
        // after it is the data.
        icmpCode = payload.length > 0 ? payload[0] : null;
        icmpData = ByteArrayUtils.readToEnd(payload, 1);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.ICMP;
    }
}
