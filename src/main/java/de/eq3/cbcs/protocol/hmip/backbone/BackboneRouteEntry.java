/*
 * Models one entry of a backbone routing table and converts it to and from bytes. An entry names a
 * destination address prefix with its prefix length. When the prefix covers the whole address, the
 * entry is an endpoint and also carries an operation-mode byte, an RSSI and an age.
 * parseBackboneRouteEntry decodes one entry at a given offset and returns the offset after it,
 * parseRouteEntries walks a whole routing payload with it, and addToBuffer writes the same layout
 * back. Entries can point at a next-hop entry, which isReachableWithoutRouter inspects.
 */
package de.eq3.cbcs.protocol.hmip.backbone;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddressType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackboneRouteEntry {
	
	/**
	 * Masks for the operation-mode byte: three role bits and a listener-mode value in the low
	 * nibble.
	 */
	private final static byte ACCESS_CONTROLLER		= (byte) 0x80;
	private final static byte ROUTER 				= (byte) 0x40;
	private final static byte PORTABLE_DEVICE 		= (byte) 0x20;
	private final static byte LISTENER_MODE			= (byte) 0x0f;
	/**
	 * Masks for the flags byte that follows the prefix length. NEXT_HOP shares the value 0x40 with
	 * ROUTER but applies to a different byte.
	 */
	protected final static byte NEXT_HOP			= (byte) 0x40;
	protected final static byte OPERATION_MODE_VALID= (byte) 0x10;
	protected final static byte DISTANCE			= (byte) 0x0f;
	private final static byte AGE					= (byte) 0x0f;
	
	/**
	 * Marker for an unknown signal strength. It still fits in one signed byte, so addToBuffer
	 * writes it as 0x80.
	 */
	public final static int UNKNOWN_RSSI				= -128;

	private LinkPartnerAddress ipDestinationPrefix = null;
	private int prefixLenght = 0;
	private boolean endpoint = false;
	private boolean acessController = false;
	private boolean router = false;
	private boolean portableDevice = false;
	private ListenerMode listenerMode = null;
	/**
	 * Hop count. It starts at 1, and only its low nibble is read from the wire.
	 */
	private byte distance = 1;
	private boolean operationModeValid = false;
	private boolean nextHop = false;
	private int rssi = UNKNOWN_RSSI;
	private byte age = 0;
	private BackboneRouteEntry nextHopEntry = null;
	
	public BackboneRouteEntry() {
		
	}
	
	public BackboneRouteEntry(LinkPartnerAddress linkPartnerAddress) {
		this.ipDestinationPrefix = linkPartnerAddress;
		// Prefix length in bits equals the full address length, so this entry is an endpoint; a
		// 3-byte address gives 24.
		this.prefixLenght = linkPartnerAddress.getAddress().length*8;
		this.endpoint = true;
		this.nextHop = false;
	}

	public BackboneRouteEntry(byte[] ipSource) throws InvalidParameterLengthException, InvalidEnumValueException {
		// The first byte selects the address type, whose length decides how many bytes are read
		// from offset 0. An unknown type throws InvalidEnumValueException.
		LinkPartnerAddressType addressType = LinkPartnerAddressType.getByValue(ipSource[0]);
		byte[] address = ByteArrayUtils.readBytes(ipSource, 0, addressType.getLength());
		this.ipDestinationPrefix = new LinkPartnerAddress(addressType, address);
		this.prefixLenght = address.length*8;
		this.endpoint = true;
		this.nextHop = false;
	}

	public BackboneRouteEntry(byte[] ipSource, boolean nextHop, int rssi, byte age) throws InvalidEnumValueException, InvalidParameterLengthException {
		LinkPartnerAddressType addressType = LinkPartnerAddressType.getByValue(ipSource[0]);
		byte[] address = ByteArrayUtils.readBytes(ipSource, 0, addressType.getLength());
		this.ipDestinationPrefix = new LinkPartnerAddress(addressType, address);
		this.prefixLenght = address.length*8;
		this.endpoint = true;
		this.nextHop = nextHop;
		this.rssi = rssi;
		this.age = age;
	}

	public LinkPartnerAddress getIpDestinationPrefix() {
		return ipDestinationPrefix;
	}

	public void setIpDestinationPrefix(LinkPartnerAddress ipDestinationPrefix) {
		this.ipDestinationPrefix = ipDestinationPrefix;
	}

	public int getPrefixLenght() {
		return prefixLenght;
	}

	public void setPrefixLenght(int prefixLenght) {
		this.prefixLenght = prefixLenght;
		// Recomputes endpoint from the new length, so ipDestinationPrefix must be set first. A
		// 3-byte address with length 16 becomes a non-endpoint.
		this.endpoint = (ipDestinationPrefix.getAddress().length*8 == this.prefixLenght);
	}

	public boolean isEndpoint() {
		return endpoint;
	}

	public boolean isAcessController() {
		return acessController;
	}

	public void setAcessController(boolean acessController) {
		this.acessController = acessController;
	}

	public boolean isRouter() {
		return router;
	}

	public void setRouter(boolean router) {
		this.router = router;
	}

	public boolean isPortableDevice() {
		return portableDevice;
	}

	public void setPortableDevice(boolean portableDevice) {
		this.portableDevice = portableDevice;
	}

	public ListenerMode getListenerMode() {
		return listenerMode;
	}

	public void setListenerMode(ListenerMode listenerMode) {
		this.listenerMode = listenerMode;
	}
	
	public void setOperationMode(byte operationMode) {
		// Example: 0xA0 gives access controller and portable device but not router; the listener
		// mode comes from the low nibble.
		acessController = (operationMode & ACCESS_CONTROLLER) != 0;
		router = (operationMode & ROUTER) != 0;
		portableDevice = (operationMode & PORTABLE_DEVICE) != 0;
		try {
			listenerMode = ListenerMode.getByValue(operationMode & LISTENER_MODE);
		} catch (InvalidEnumValueException e) {
			// A low nibble that names no listener mode falls back to PERMANENT_LISTENER instead of
			// failing the parse.
			listenerMode = ListenerMode.PERMANENT_LISTENER;
		}	
	}
	
	public byte getOperationMode() {
		byte tempvalue = 0;
		if(acessController) tempvalue|=ACCESS_CONTROLLER;
		if(router) tempvalue|=ROUTER;
		if(portableDevice) tempvalue|=PORTABLE_DEVICE;
		// A null listener mode adds no bits, so the low nibble stays zero.
		if(listenerMode != null) tempvalue|=listenerMode.getValue();
		return tempvalue;
	}
	
	public byte getDistance() {
		return distance;
	}

	public void setDistance(byte distance) {
		this.distance = distance;
	}

	public boolean isOperationModeValid() {
		return operationModeValid;
	}

	public void setOperationModeValid(boolean operationModeValid) {
		this.operationModeValid = operationModeValid;
	}

	public boolean isNextHop() {
		return nextHop;
	}

	public void setNextHop(boolean nextHop) {
		this.nextHop = nextHop;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public byte getAge() {
		return age;
	}

	public void setAge(byte age) {
		this.age = age;
	}
	
	public BackboneRouteEntry getNextHopEntry() {
		return nextHopEntry;
	}

	public void setNextHopEntry(BackboneRouteEntry nextHopEntry) {
		this.nextHopEntry = nextHopEntry;
		// Linking a next-hop entry clears the next-hop flag, marking this entry as a route reached
		// through that hop.
		this.nextHop = false;
	}

	public boolean isReachableWithoutRouter(byte[] ownAddress) {
		// True when no next hop is linked or the next hop's address equals the given own address.
		// A linked entry must have a non-null prefix.
		if (nextHopEntry == null || Arrays.equals(nextHopEntry.ipDestinationPrefix.getAddress(), ownAddress)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public int parseBackboneRouteEntry(byte[] payload, int startIndex) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = startIndex;
		try {
			LinkPartnerAddressType addressType = LinkPartnerAddressType.getByValue(payload[index]);
			// Wire layout: address (length from its type byte), prefix length, flags byte, then,
			// for endpoints only, operation mode, RSSI and age. With an address of L bytes, an
			// endpoint uses L+5 bytes and a prefix entry uses L+2.
			byte[] address = ByteArrayUtils.readBytes(payload, index, addressType.getLength());
			this.ipDestinationPrefix = new LinkPartnerAddress(addressType, address);
			index+=addressType.getLength();
			this.prefixLenght = payload[index]&0xFF;
			index++;
			// Endpoint if prefix length equals the length of the address in bit
			switch(addressType) {
			case HM_ADDRESS:
				this.endpoint = (this.prefixLenght == 24);
				break;
			case IPV4_ADDRESS:
				this.endpoint = (this.prefixLenght == 32);
				break;
			case IPV6_ADDRESS:
				this.endpoint = (this.prefixLenght == 128);
				break;
			// Any other address type leaves endpoint as it was, which is false on a fresh entry.
			default:
				break;
			}
			// Distance and next-hop are read from the same flags byte for both endpoint and prefix
			// entries.
			this.distance = (byte) (payload[index] & DISTANCE);
			this.nextHop = (payload[index] & NEXT_HOP) != 0;
			if (this.endpoint) {
				this.operationModeValid = (payload[index] & OPERATION_MODE_VALID) != 0;
				index++;
				this.setOperationMode(payload[index]);
				index++;
				// RSSI is taken as a signed byte, so 0xB0 yields -80.
				this.rssi = payload[index];
				index++;
				this.age = (byte) (payload[index] & AGE);
				index++;
			}
			else {
				// Prefix entries stop after the flags byte and clear the endpoint-only fields, so
				// a reused object keeps no stale values.
				index++;
				this.operationModeValid = false;
				this.acessController = false;
				this.router = false;
				this.portableDevice = false;
				this.listenerMode = null;
				this.rssi = UNKNOWN_RSSI;
				this.age = 0;
			}
		} catch (IndexOutOfBoundsException ex) {
			// Reading past the end is reported as a length error, while an unknown address type
			// propagates as InvalidEnumValueException.
			throw new InvalidParameterLengthException("Backbone route entry has invalid payload length", ex);
		}
		return index;
	}
	
	public static List<BackboneRouteEntry> parseRouteEntries(byte[] sourceAddress, byte[] routingPayload) throws InvalidParameterLengthException, InvalidEnumValueException {
		// Uses a zero-filled three-byte own address.
		return parseRouteEntries(sourceAddress, routingPayload, new byte[3]);
	}
	
	public static List<BackboneRouteEntry> parseRouteEntries(byte[] sourceAddress, byte[] routingPayload, byte[] ownAddress) throws InvalidParameterLengthException, InvalidEnumValueException {
		List<BackboneRouteEntry> backboneRouteEntries = new ArrayList<>();
		int i = 0;
		try {
			// Entries are linked to the sender by default until a next-hop marker replaces it.
			BackboneRouteEntry nextHop = new BackboneRouteEntry(sourceAddress);
			// Requires more than five bytes left before starting an entry, so shorter trailing
			// bytes are ignored. The index comes back from the parse, so each pass advances by one
			// whole entry.
			while (i+5 < routingPayload.length) {
				BackboneRouteEntry backboneRouteEntry = new BackboneRouteEntry();
				i = backboneRouteEntry.parseBackboneRouteEntry(routingPayload, i);
				// Adds the hop to the sender: a received distance of 2 is stored as 3.
				backboneRouteEntry.setDistance((byte) (backboneRouteEntry.getDistance() + 1));
				if (backboneRouteEntry.isNextHop()) {
					// Next-hop markers are never added to the list. A marker replaces the link
					// target for the entries that follow it only when its address is not three
					// zero bytes and the sender address equals ownAddress.
					if (!Arrays.equals(backboneRouteEntry.getIpDestinationPrefix().getAddress(), new byte[3]) && Arrays.equals(sourceAddress, ownAddress)) {
						nextHop = backboneRouteEntry;
					}
				}
				else {
					backboneRouteEntry.setNextHopEntry(nextHop);
					backboneRouteEntries.add(backboneRouteEntry);
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidParameterLengthException("RoutingTableResponseFrame has invalid payload length", ex);
		}
		return backboneRouteEntries;
	}
	
	public void addToBuffer(ByteBuffer buffer) throws InvalidParameterLengthException {
		buffer.put(this.ipDestinationPrefix.getSerialData());
		buffer.put((byte) this.prefixLenght);
		// Flag bits are ORed onto the distance. OPERATION_MODE_VALID is set only for endpoints,
		// matching the parse, which reads it only for them.
		byte temp = this.distance;
		if(this.nextHop) temp |=NEXT_HOP;
		if(this.operationModeValid && this.endpoint) temp|=OPERATION_MODE_VALID;
		buffer.put(temp);
		// Endpoint fields are written in the same order parseBackboneRouteEntry reads them.
		if (this.endpoint) {
			buffer.put(this.getOperationMode());
			buffer.put((byte) this.rssi);
			temp = this.age;
			buffer.put(temp);
		}
	}
	
	@Override
	public String toString() {
		return "BackboneRouteEntry [ipDestinationPrefix="
				+ ByteArrayUtils.getHexString(ipDestinationPrefix.getAddress()) + ", prefixLenght=" + prefixLenght
				+ ", nextHop=" + nextHop + "]";
	}
		
}
