/*
 * Converts the MAC header of a HomeMatic IP frame between its byte form and typed fields.
 * parseBytes reads the fields in wire order and returns the index after the last header byte, and
 * getRawHeaderData writes the same fields in the same order into a buffer that keeps room for the
 * payload. Which IP addresses follow the MAC addresses depends on the IP address extension
 * control. When none is carried, parsing stores copies of the MAC addresses, and the IP getters
 * fall back to the MAC addresses while the fields are still null. Subclasses such as ICMPHeader
 * call both methods first and then add their own fields.
 */
package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * MAC header of a HomeMatic IP frame. Layout:
 * <pre>
 * [0]    IP address extension control (bits 7..4) | frame content type (bits 3..0)
 * [1]    HomeMatic IP version (bits 7..4) | local hop limit (bits 3..1) | MAC QoS low (bit 0)
 * [2]    MAC security control (bits 7..6) | piggyback ACK (bit 5) | cyclic message control (bit 4)
 * [3..5] MAC destination
 * [6..8] MAC source
 * [4]    MAC security number, [4] MAC integrity code  (only with MAC security enabled)
 * [n]    IP destination, [m] IP source                (as the IP address extension control tells)
 * </pre>
 */
public class MacHeader implements IHomeMaticIPHeader {

    public static final byte[] MULTICAST_ADDRESS_ALL_DEVICES = new byte[] { (byte) 0xF0, 0x00, 0x01 };
    public static final byte[] MULTICAST_ADDRESS_ALL_ROUTERS = new byte[] { (byte) 0xF0, 0x00, 0x02 };
    public static final byte[] MULTICAST_ADDRESS_ALL_WIRED_DEVICES = new byte[] { (byte) 0xF0, 0x00, 0x03 };
    public static final byte[] ANYCAST_ADDRESS_ANY_ROUTER = new byte[] { (byte) 0xE0, 0x00, 0x02 };

    /**
     * Applies to MAC addresses and to 3-byte IP addresses; checkLength enforces it when writing.
     */
    protected static final int ADDRESS_LENGTH = 3;
    /**
     * Both security fields use this length and are present only when the security control is not
     * MAC_SECURITY_DISABLED.
     */
    protected static final int SECURITY_FIELD_LENGTH = 4;
    /**
     * The default buffer capacity for getRawHeaderData, which must hold both the header and the
     * payload.
     */
    protected static final int MAX_FRAME_LENGTH = 250;
    /**
     * Written into 3 bits, so the hop limit ranges from 0 to 7.
     */
    private static final byte DEFAULT_LOCAL_HOP_LIMIT = 3;
    /**
     * Bit 5 of byte 2, below the two security control bits.
     */
    private static final byte PIGGYBACK_ACK = 0x20;
    /**
     * Bit 4 of byte 2.
     */
    private static final byte CYCLIC_MESSAGE_CONTROL = 0x10;

    /**
     * Null after the no-argument constructor; it must be set by parseBytes or the three-argument
     * constructor before getRawHeaderData reads its value.
     */
    private FrameContentType frameContentType;
    private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.SINGLE_HOP;
    private byte homeMaticIPVersion = 0;
    private byte localHopLimit = DEFAULT_LOCAL_HOP_LIMIT;
    private boolean macQoSLow = false;
    private MacSecurityControl macSecurityControl = MacSecurityControl.MAC_SECURITY_DISABLED;
    private boolean piggybackACK = false;
    private boolean cyclicMessageControl = false;
    private byte[] destination = new byte[ADDRESS_LENGTH];
    private byte[] source = new byte[ADDRESS_LENGTH];
    /**
     * Null means no IP address was set, and the getter then returns the MAC address.
     */
    private byte[] ipDestination = null;
    private byte[] ipSource = null;
    private byte[] macSecurityNumber = new byte[SECURITY_FIELD_LENGTH];
    private byte[] macIntegrityCode = new byte[SECURITY_FIELD_LENGTH];

    /** Creates an empty header, to be filled by {@link #parseBytes(byte[])}. */
    public MacHeader() {
    }

    /**
     * The arrays are kept as given, not copied, and their lengths are only checked when the header
     * is written.
     */
    public MacHeader(byte[] source, byte[] destination, FrameContentType frameContentType) {
        this.source = source;
        this.destination = destination;
        this.frameContentType = frameContentType;
    }

    /**
     * Parses the MAC header from the start of the frame data.
     *
     * @return the index of the first byte after the header
     */
    public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        // Byte fields are sign-extended before shifting, so every shift is masked: 0x93 becomes
        // -109, and -109 >> 4 is -7, which & 0x0F turns into 9. For byte 0 = 0x13, byte 1 = 0x26
        // and byte 2 = 0x20, the result is FIRST_ROUTED, COMPRESSED_ICMP, version 2, hop limit 3,
        // QoS low off, piggyback ACK on and cyclic control off.
        int index = 0;
        try {
            ipAddressExtensionControl = IPAddressExtensionControl.getByValue((data[index] >> 4) & 0x0F);
            // The full byte is passed because getByValue masks to the low nibble itself.
            frameContentType = FrameContentType.getByValue(data[index]);
            index++;
            homeMaticIPVersion = (byte) ((data[index] >> 4) & 0x0F);
            localHopLimit = (byte) ((data[index] >> 1) & 0x07);
            macQoSLow = (data[index] & 0x01) != 0;
            index++;
            // The two top bits select the security control, and an unknown value throws
            // InvalidEnumValueException.
            macSecurityControl = MacSecurityControl.getByValue((data[index] >> 6) & 0x03);
            piggybackACK = (data[index] & PIGGYBACK_ACK) != 0;
            cyclicMessageControl = (data[index] & CYCLIC_MESSAGE_CONTROL) != 0;
            index++;
            // The single-byte reads above throw an index exception on short data, which the catch
            // turns into InvalidParameterLengthException; the multi-byte reads check their own
            // length.
            destination = readBytes(data, index, ADDRESS_LENGTH);
            index += ADDRESS_LENGTH;
            source = readBytes(data, index, ADDRESS_LENGTH);
            index += ADDRESS_LENGTH;
            // Adds 4 + 4 bytes, so byte 9 becomes byte 17. Without security the old or default
            // security arrays stay unchanged.
            if (macSecurityControl != MacSecurityControl.MAC_SECURITY_DISABLED) {
                macSecurityNumber = readBytes(data, index, SECURITY_FIELD_LENGTH);
                index += SECURITY_FIELD_LENGTH;
                macIntegrityCode = readBytes(data, index, SECURITY_FIELD_LENGTH);
                index += SECURITY_FIELD_LENGTH;
            }
            // After a successful parse, ipDestination and ipSource are both set, so the fallback
            // in the getters applies only to headers that were built by hand.
            return parseIPAddressBytes(data, index);
        } catch (IndexOutOfBoundsException e) {
            throw new InvalidParameterLengthException("MAC header too short", e);
        }
    }

    /**
     * For example, IN_PATH_TO_IP6 reads a 16-byte IP destination and then a 3-byte IP source, and
     * moves the index by 19. A length of 0 stores a clone of the MAC address, so later changes to
     * the MAC array or setDestination do not change it.
     */
    private int parseIPAddressBytes(byte[] data, int startIndex) throws InvalidParameterLengthException {
        int index = startIndex;
        int destinationLength = ipAddressExtensionControl.getIpDestinationLength();
        int sourceLength = ipAddressExtensionControl.getIpSourceLength();
        ipDestination = destinationLength > 0 ? readBytes(data, index, destinationLength) : destination.clone();
        index += destinationLength;
        ipSource = sourceLength > 0 ? readBytes(data, index, sourceLength) : source.clone();
        index += sourceLength;
        return index;
    }

    @Override
    public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
        // Uses full capacity and includes the security fields, which is the form parseBytes reads
        // back.
        return getRawHeaderData(MAX_FRAME_LENGTH, true);
    }

    /**
     * @param capacity the capacity of the returned buffer (room for the payload)
     * @param withSecurityData whether the security number and integrity code are written when MAC security is on
     * @return a buffer with the header bytes, its position after the header
     */
    public ByteBuffer getRawHeaderData(int capacity, boolean withSecurityData) throws InvalidParameterLengthException {
        // A capacity smaller than the header makes a put throw BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(capacity);
        // Extension control values reach 0x0B and content types reach 0x03, so each fits in its
        // nibble. FIRST_ROUTED with COMPRESSED_ICMP gives 0x13.
        bb.put((byte) ((ipAddressExtensionControl.getValue() << 4) | frameContentType.getValue()));
        // The hop limit is masked but the version is not. Version 2, hop limit 3 and QoS low give
        // 0x20 | 0x06 | 0x01 = 0x27, while a hop limit of 9 is written as 1.
        bb.put((byte) ((homeMaticIPVersion << 4) | ((localHopLimit & 0x07) << 1) | (macQoSLow ? 1 : 0)));
        byte control = (byte) (macSecurityControl.getValue() << 6);
        if (piggybackACK) {
            control |= PIGGYBACK_ACK;
        }
        if (cyclicMessageControl) {
            control |= CYCLIC_MESSAGE_CONTROL;
        }
        bb.put(control);
        // checkLength rejects null and any length other than 3 bytes.
        bb.put(checkLength(destination, ADDRESS_LENGTH, "destination"));
        bb.put(checkLength(source, ADDRESS_LENGTH, "source"));
        // If withSecurityData is false, the security bits in byte 2 still say security is on, but
        // the 8 bytes that parseBytes would expect after the source are missing.
        if (withSecurityData && macSecurityControl != MacSecurityControl.MAC_SECURITY_DISABLED) {
            bb.put(checkLength(macSecurityNumber, SECURITY_FIELD_LENGTH, "MAC security number"));
            bb.put(checkLength(macIntegrityCode, SECURITY_FIELD_LENGTH, "MAC integrity code"));
        }
        // getIpDestination falls back to the 3-byte MAC destination, so a 4- or 16-byte mode
        // without an explicit IP destination fails this check.
        if (ipAddressExtensionControl.getIpDestinationLength() > 0) {
            bb.put(checkLength(getIpDestination(), ipAddressExtensionControl.getIpDestinationLength(), "IP destination"));
        }
        if (ipAddressExtensionControl.getIpSourceLength() > 0) {
            bb.put(checkLength(getIpSource(), ipAddressExtensionControl.getIpSourceLength(), "IP source"));
        }
        return bb;
    }

    /**
     * Checks only the upper bound; the offsets that parseBytes passes are never negative.
     */
    protected static byte[] readBytes(byte[] data, int offset, int length) throws InvalidParameterLengthException {
        if (offset + length > data.length) {
            throw new InvalidParameterLengthException("Header too short");
        }
        return ByteArrayUtils.readBytes(data, offset, length);
    }

    /**
     * Returns the value so that the check can sit inside bb.put.
     */
    protected static byte[] checkLength(byte[] value, int length, String name) throws InvalidParameterLengthException {
        if (value == null || value.length != length) {
            throw new InvalidParameterLengthException(String.format("The %s must be %d bytes long", name, length));
        }
        return value;
    }

    @Override
    public FrameContentType getFrameContentType() {
        return frameContentType;
    }

    @Override
    public byte[] getSource() {
        return source;
    }

    @Override
    public void setSource(byte[] source) {
        this.source = source;
    }

    @Override
    public byte[] getDestination() {
        return destination;
    }

    @Override
    public void setDestination(byte[] destination) {
        this.destination = destination;
    }

    /** @return the IP source, the MAC source if none was given */
    @Override
    public byte[] getIpSource() {
        // Setting null through setIPSource brings the fallback back.
        return ipSource != null ? ipSource : source;
    }

    @Override
    public void setIPSource(byte[] ipSource) {
        this.ipSource = ipSource;
    }

    /** @return the IP destination, the MAC destination if none was given */
    @Override
    public byte[] getIpDestination() {
        return ipDestination != null ? ipDestination : destination;
    }

    @Override
    public void setIPDestination(byte[] ipDestination) {
        this.ipDestination = ipDestination;
    }

    @Override
    public IPAddressExtensionControl getIpAddressExtensionControl() {
        return ipAddressExtensionControl;
    }

    @Override
    public void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl) {
        // Changing the control leaves the stored IP addresses as they are; their lengths are
        // checked against the new control only when the header is written.
        this.ipAddressExtensionControl = ipAddressExtensionControl;
    }

    public byte getHomeMaticIPVersion() {
        return homeMaticIPVersion;
    }

    public void setHomeMaticIPVersion(byte homeMaticIPVersion) {
        this.homeMaticIPVersion = homeMaticIPVersion;
    }

    @Override
    public byte getLocalHopLimit() {
        return localHopLimit;
    }

    @Override
    public void setLocalHopLimit(byte localHopLimit) {
        // Only the low 3 bits are written, so values above 7 wrap on the wire.
        this.localHopLimit = localHopLimit;
    }

    public boolean isMacQoSLow() {
        return macQoSLow;
    }

    public void setMacQoSLow(boolean macQoSLow) {
        this.macQoSLow = macQoSLow;
    }

    @Override
    public MacSecurityControl getMacSecurityControl() {
        return macSecurityControl;
    }

    @Override
    public void setMacSecurityControl(MacSecurityControl macSecurityControl) {
        this.macSecurityControl = macSecurityControl;
    }

    public boolean isPiggybackACK() {
        return piggybackACK;
    }

    @Override
    public void setCyclicMessageControl(boolean cyclicMessageControl) {
        this.cyclicMessageControl = cyclicMessageControl;
    }

    public byte[] getMacSecurityNumber() {
        return macSecurityNumber;
    }

    public void setMacSecurityNumber(byte[] macSecurityNumber) {
        this.macSecurityNumber = macSecurityNumber;
    }

    public byte[] getMacIntegrityCode() {
        return macIntegrityCode;
    }

    public void setMacIntegrityCode(byte[] macIntegrityCode) {
        this.macIntegrityCode = macIntegrityCode;
    }

    @Override
    public String toString() {
        // The IP part shows the MAC addresses when no IP address was set, because it uses the
        // getters with their fallback.
        return String.format("%s %s -> %s (IP %s -> %s)", frameContentType, hex(getSource()), hex(getDestination()),
                hex(getIpSource()), hex(getIpDestination()));
    }

    /**
     * Handles a null array here instead of passing it to getHexString.
     */
    private static String hex(byte[] value) {
        return value == null ? "null" : ByteArrayUtils.getHexString(value);
    }
}
