/*
 * Reads and writes the network management header: MacHeader handles the MAC part, and one frame
 * type byte follows it. parseBytes lets the superclass consume its bytes and then reads the type
 * at the index it returned. getRawHeaderData appends the type after the superclass has written its
 * bytes, so both directions use the same order.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Header of a network management frame: the MAC header followed by [1] network management frame type.
 */
public class NetworkManagementHeader extends MacHeader {

    /**
     * Null until parseBytes succeeds or the three-argument constructor sets it, and it must be set
     * before getRawHeaderData is called.
     */
    private NetworkManagementFrameType frameType;

    /** Creates an empty header, to be filled by {@link #parseBytes(byte[])}. */
    public NetworkManagementHeader() {
        super();
    }

    public NetworkManagementHeader(byte[] source, byte[] destination, NetworkManagementFrameType frameType) {
        super(source, destination, FrameContentType.HM_IP_NETWORK_MANAGEMENT);
        this.frameType = frameType;
    }

    @Override
    public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        int index = super.parseBytes(data);
        // The index returned by the superclass points at the type byte, so a length equal to it
        // means that byte is missing.
        if (data.length <= index) {
            throw new InvalidParameterLengthException("Network management header too short");
        }
        // getByValue casts before comparing, so a signed byte such as 0xF1 (read as -15) still
        // matches DEVICE_EXCLUDE_REQUEST, while an unknown value throws.
        frameType = NetworkManagementFrameType.getByValue(data[index++]);
        return index;
    }

    @Override
    public ByteBuffer getRawHeaderData(int capacity, boolean withSecurityData) throws InvalidParameterLengthException {
        ByteBuffer bb = super.getRawHeaderData(capacity, withSecurityData);
        bb.put(frameType.getValue());
        return bb;
    }

    public NetworkManagementFrameType getFrameType() {
        return frameType;
    }

    @Override
    public String toString() {
        return String.format("%s %s", super.toString(), frameType);
    }
}
