package de.eq3.cbcs.protocol.hmip.backbone;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Header of a frame on the LAN backbone. The unencrypted part:
 * <pre>
 * [0]    routing version (bits 7..4) | backbone security control (bits 1..0)
 * [1]    IP address extension control (bits 7..4) | frame content type (bits 3..0)
 * [2]    HomeMatic IP version (bits 7..4) | local hop limit (bits 3..1) | MAC QoS low (bit 0)
 * [3..5] destination, [6..8] source
 * [8]    backbone security number, [8] MAC integrity code (only with backbone security)
 * </pre>
 * The encrypted part (encrypted with the payload when backbone security is on) holds the IP
 * destination and IP source as the IP address extension control tells.
 */
public class BackboneHeader {

	private static final int ADDRESS_LENGTH = 3;
	private static final int SECURITY_FIELD_LENGTH = 8;
	private static final int MAX_FRAME_LENGTH = 250;
	private static final int DEFAULT_ROUTING_VERSION = 1;

	private int routingVersion = DEFAULT_ROUTING_VERSION;
	private BackboneSecurityControl backboneSecurityControl = BackboneSecurityControl.BACKBONE_SECURITY_ENABLED;
	private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.SINGLE_HOP;
	private BackboneFrameContentType frameContentType;
	private byte homeMaticIPVersion = 0;
	private byte localHopLimit = 1;
	private boolean macQoSLow = false;
	private byte[] destination = new byte[ADDRESS_LENGTH];
	private byte[] source = new byte[ADDRESS_LENGTH];
	private byte[] backboneSecurityNumber = new byte[SECURITY_FIELD_LENGTH];
	private byte[] macIntegrityCode = new byte[SECURITY_FIELD_LENGTH];
	private byte[] ipDestination = null;
	private byte[] ipSource = null;

	/**
	 * Parses the unencrypted header part.
	 *
	 * @return the index of the first byte after it (the encrypted part)
	 */
	public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = 0;
		try {
			routingVersion = (data[index] >> 4) & 0x0F;
			backboneSecurityControl = BackboneSecurityControl.getByValue(data[index] & 0x03);
			index++;
			ipAddressExtensionControl = IPAddressExtensionControl.getByValue((data[index] >> 4) & 0x0F);
			frameContentType = BackboneFrameContentType.getByValue(data[index]);
			index++;
			homeMaticIPVersion = (byte) ((data[index] >> 4) & 0x0F);
			localHopLimit = (byte) ((data[index] >> 1) & 0x07);
			macQoSLow = (data[index] & 0x01) != 0;
			index++;
			destination = read(data, index, ADDRESS_LENGTH);
			index += ADDRESS_LENGTH;
			source = read(data, index, ADDRESS_LENGTH);
			index += ADDRESS_LENGTH;
			if (backboneSecurityControl == BackboneSecurityControl.BACKBONE_SECURITY_ENABLED) {
				backboneSecurityNumber = read(data, index, SECURITY_FIELD_LENGTH);
				index += SECURITY_FIELD_LENGTH;
				macIntegrityCode = read(data, index, SECURITY_FIELD_LENGTH);
				index += SECURITY_FIELD_LENGTH;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new InvalidParameterLengthException("Backbone header too short", e);
		}
		return index;
	}

	/**
	 * Parses the IP addresses from the start of the (decrypted) rest of the frame.
	 *
	 * @return the index of the first payload byte
	 */
	public int parseIPAddressControlBytes(byte[] data) throws InvalidParameterLengthException {
		int index = 0;
		int destinationLength = ipAddressExtensionControl.getIpDestinationLength();
		int sourceLength = ipAddressExtensionControl.getIpSourceLength();
		ipDestination = destinationLength > 0 ? read(data, index, destinationLength) : destination.clone();
		index += destinationLength;
		ipSource = sourceLength > 0 ? read(data, index, sourceLength) : source.clone();
		index += sourceLength;
		return index;
	}

	private static byte[] read(byte[] data, int index, int length) throws InvalidParameterLengthException {
		if (index + length > data.length) {
			throw new InvalidParameterLengthException("Backbone frame too short");
		}
		return ByteArrayUtils.readBytes(data, index, length);
	}

	/**
	 * @return a buffer with the unencrypted header part, its position after it
	 */
	public ByteBuffer getUnencryptedHeaderData() throws InvalidParameterLengthException {
		ByteBuffer bb = ByteBuffer.allocate(MAX_FRAME_LENGTH);
		bb.put((byte) ((routingVersion << 4) | backboneSecurityControl.getValue()));
		bb.put((byte) ((ipAddressExtensionControl.getValue() << 4) | frameContentType.getValue()));
		bb.put((byte) ((homeMaticIPVersion << 4) | ((localHopLimit & 0x07) << 1) | (macQoSLow ? 1 : 0)));
		ByteArrayUtils.validateParameterLength(destination, ADDRESS_LENGTH, "Backbone destination");
		bb.put(destination);
		ByteArrayUtils.validateParameterLength(source, ADDRESS_LENGTH, "Backbone source");
		bb.put(source);
		if (backboneSecurityControl == BackboneSecurityControl.BACKBONE_SECURITY_ENABLED) {
			ByteArrayUtils.validateParameterLength(backboneSecurityNumber, SECURITY_FIELD_LENGTH, "Backbone security number");
			bb.put(backboneSecurityNumber);
			ByteArrayUtils.validateParameterLength(macIntegrityCode, SECURITY_FIELD_LENGTH, "MAC integrity code");
			bb.put(macIntegrityCode);
		}
		return bb;
	}

	/**
	 * Writes the header part that is encrypted with the payload (the IP addresses) to the buffer.
	 */
	public void getEncryptedHeaderData(ByteBuffer buffer) throws InvalidParameterLengthException {
		if (ipAddressExtensionControl.getIpDestinationLength() > 0) {
			ByteArrayUtils.validateParameterLength(getIpDestination(), ipAddressExtensionControl.getIpDestinationLength(), "IP destination");
			buffer.put(getIpDestination());
		}
		if (ipAddressExtensionControl.getIpSourceLength() > 0) {
			ByteArrayUtils.validateParameterLength(getIpSource(), ipAddressExtensionControl.getIpSourceLength(), "IP source");
			buffer.put(getIpSource());
		}
	}

	/**
	 * @return a buffer with both header parts unencrypted, its position after them
	 */
	public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
		ByteBuffer bb = getUnencryptedHeaderData();
		getEncryptedHeaderData(bb);
		return bb;
	}

	public int getRoutingVersion() {
		return routingVersion;
	}

	public BackboneSecurityControl getBackboneSecurityControl() {
		return backboneSecurityControl;
	}

	public void setBackboneSecurityControl(BackboneSecurityControl backboneSecurityControl) {
		this.backboneSecurityControl = backboneSecurityControl;
	}

	public IPAddressExtensionControl getIpAddressExtensionControl() {
		return ipAddressExtensionControl;
	}

	public void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl) {
		this.ipAddressExtensionControl = ipAddressExtensionControl;
	}

	public BackboneFrameContentType getFrameContentType() {
		return frameContentType;
	}

	public void setFrameContentType(BackboneFrameContentType frameContentType) {
		this.frameContentType = frameContentType;
	}

	public byte getHomeMaticIPVersion() {
		return homeMaticIPVersion;
	}

	public void setHomeMaticIPVersion(byte homeMaticIPVersion) {
		this.homeMaticIPVersion = homeMaticIPVersion;
	}

	public byte getLocalHopLimit() {
		return localHopLimit;
	}

	public void setLocalHopLimit(byte localHopLimit) {
		this.localHopLimit = localHopLimit;
	}

	public boolean isMacQoSLow() {
		return macQoSLow;
	}

	public void setMacQoSLow(boolean macQoSLow) {
		this.macQoSLow = macQoSLow;
	}

	public byte[] getDestination() {
		return destination;
	}

	public void setDestination(byte[] destination) {
		this.destination = destination;
	}

	public byte[] getSource() {
		return source;
	}

	public void setSource(byte[] source) {
		this.source = source;
	}

	public byte[] getBackboneSecurityNumber() {
		return backboneSecurityNumber;
	}

	public void setBackboneSecurityNumber(byte[] backboneSecurityNumber) {
		this.backboneSecurityNumber = backboneSecurityNumber;
	}

	public byte[] getMacIntegrityCode() {
		return macIntegrityCode;
	}

	public void setMacIntegrityCode(byte[] macIntegrityCode) {
		this.macIntegrityCode = macIntegrityCode;
	}

	/** @return the IP destination, the destination if none was given */
	public byte[] getIpDestination() {
		return ipDestination != null ? ipDestination : destination;
	}

	public void setIpDestination(byte[] ipDestination) {
		this.ipDestination = ipDestination;
	}

	/** @return the IP source, the source if none was given */
	public byte[] getIpSource() {
		return ipSource != null ? ipSource : source;
	}

	public void setIpSource(byte[] ipSource) {
		this.ipSource = ipSource;
	}

	@Override
	public String toString() {
		return String.format("BackboneHeader %s %s %s -> %s", frameContentType, backboneSecurityControl,
				ByteArrayUtils.getHexString(source), ByteArrayUtils.getHexString(destination));
	}
}
