/*
 * Extends the MAC header with two application bytes. parseBytes lets the MAC header parse first,
 * continues at the index it returns and returns the index after the sequence number;
 * getRawHeaderData appends the same two bytes to the buffer the MAC header fills, so parse and
 * build round-trip.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Header of an application frame: the MAC header followed by
 * <pre>
 * [0] application response requested (bit 7) | stay awake (bit 6) | application frame type (bits 5..0)
 * [1] application sequence number
 * </pre>
 * Application frames are sent with MAC security by default.
 */
public class ApplicationHeader extends MacHeader {

    /**
     * The three masks cover disjoint bits, so both flags and the 6-bit frame type share one byte.
     */
    private static final byte RESPONSE_REQUESTED = (byte) 0x80;
    private static final byte STAY_AWAKE = 0x40;
    private static final byte FRAME_TYPE = 0x3F;

    private boolean applicationResponseRequested;
    private boolean stayAwake;
    private ApplicationFrameType frameType;
    private byte applicationSequencenumber;

    /** Creates an empty header, to be filled by {@link #parseBytes(byte[])}. */
    public ApplicationHeader() {
        super();
    }

    public ApplicationHeader(byte[] source, byte[] destination, boolean applicationResponseRequested, boolean stayAwake,
            ApplicationFrameType frameType, byte applicationSequencenumber) {
        super(source, destination, FrameContentType.HM_IP_APPLICATION);
        // Security is enabled only by this constructor; the empty one leaves it to what the parsed
        // MAC header holds.
        setMacSecurityControl(MacSecurityControl.MAC_SECURITY_ENABLED);
        this.applicationResponseRequested = applicationResponseRequested;
        this.stayAwake = stayAwake;
        this.frameType = frameType;
        this.applicationSequencenumber = applicationSequencenumber;
    }

    @Override
    public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        int index = super.parseBytes(data);
        // Both application bytes must follow the MAC header, or parsing fails before any field
        // changes.
        if (data.length < index + 2) {
            throw new InvalidParameterLengthException("Application header too short");
        }
        applicationResponseRequested = (data[index] & RESPONSE_REQUESTED) != 0;
        stayAwake = (data[index] & STAY_AWAKE) != 0;
        // Example: control byte 0xC5 gives response requested, stay awake and frame type 0x05.
        frameType = ApplicationFrameType.getByValue(data[index] & FRAME_TYPE);
        index++;
        applicationSequencenumber = data[index++];
        return index;
    }

    @Override
    public ByteBuffer getRawHeaderData(int capacity, boolean withSecurityData) throws InvalidParameterLengthException {
        // The returned buffer is positioned after the MAC header; capacity must leave room for two
        // more bytes or put throws BufferOverflowException.
        ByteBuffer bb = super.getRawHeaderData(capacity, withSecurityData);
        // The frame type value must fit in bits 5..0, otherwise it would merge with the flag bits.
        byte control = frameType.getValue();
        if (applicationResponseRequested) {
            control |= RESPONSE_REQUESTED;
        }
        if (stayAwake) {
            control |= STAY_AWAKE;
        }
        bb.put(control);
        bb.put(applicationSequencenumber);
        return bb;
    }

    public boolean isApplicationResponseRequested() {
        return applicationResponseRequested;
    }

    public void setApplicationResponseRequested(boolean applicationResponseRequested) {
        this.applicationResponseRequested = applicationResponseRequested;
    }

    public ApplicationFrameType getFrameType() {
        return frameType;
    }

    public byte getApplicationSequencenumber() {
        return applicationSequencenumber;
    }

    @Override
    public String toString() {
        // The mask prints the sequence number as 0 to 255, so 0xF0 shows as 240 instead of -16.
        return String.format("%s %s seq %d", super.toString(), frameType, applicationSequencenumber & 0xFF);
    }
}
