/*
 * Extends the MAC header with one ICMP type byte placed after the MAC and IP address fields. Both
 * parsing and writing first run the MacHeader logic and then handle the extra byte, so the
 * returned index and the buffer position both land on the ICMP payload.
 */
package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Header of a compressed ICMP frame: the MAC header followed by [1] ICMP type.
 */
public class ICMPHeader extends MacHeader {

    private ICMPType icmpType;

    /** Creates an empty header, to be filled by {@link #parseBytes(byte[])}. */
    public ICMPHeader() {
        super();
    }

    public ICMPHeader(byte[] source, byte[] destination, ICMPType icmpType) {
        super(source, destination, FrameContentType.COMPRESSED_ICMP);
        this.icmpType = icmpType;
    }

    @Override
    public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The super call returns the index after any IP addresses, which is where the type byte
        // sits.
        int index = super.parseBytes(data);
        // An index equal to the length means no byte is left for the type.
        if (data.length <= index) {
            throw new InvalidParameterLengthException("ICMP header too short");
        }
        icmpType = ICMPType.getByValue(data[index++]);
        return index;
    }

    /**
     * MacHeader.getRawHeaderData() with no arguments calls this method through dynamic dispatch,
     * so the type byte is included on that path as well.
     */
    @Override
    public ByteBuffer getRawHeaderData(int capacity, boolean withSecurityData) throws InvalidParameterLengthException {
        ByteBuffer bb = super.getRawHeaderData(capacity, withSecurityData);
        // Fails with a NullPointerException if the type was never set or parsed.
        bb.put(icmpType.getValue());
        return bb;
    }

    public ICMPType getIcmpType() {
        return icmpType;
    }

    @Override
    public String toString() {
        return String.format("%s %s", super.toString(), icmpType);
    }
}
