package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;

/**
 * A routing table entry for all addresses that start with a prefix (a subnet behind a router).
 */
public class SubnetRouteDestinationEntry extends RouteDestinationEntry {

	/** Length of the prefix in bits. */
	private final int prefixLength;

	public SubnetRouteDestinationEntry(BackboneRouteEntry routeEntry, boolean backbone, byte[] ownAddress) {
		super(routeEntry, backbone, ownAddress);
		this.prefixLength = routeEntry.getPrefixLenght();
	}

	public int getPrefixLength() {
		return prefixLength;
	}

	/**
	 * @return true if the first {@link #getPrefixLength()} bits of the address equal the prefix
	 */
	public boolean isPartOfSubnet(byte[] address) {
		byte[] prefix = getDestination();
		if (address == null || address.length != prefix.length) {
			return false;
		}
		for (int bit = 0; bit < prefixLength && bit < prefix.length * 8; bit++) {
			int mask = 0x80 >> (bit % 8);
			if ((address[bit / 8] & mask) != (prefix[bit / 8] & mask)) {
				return false;
			}
		}
		return true;
	}
}
