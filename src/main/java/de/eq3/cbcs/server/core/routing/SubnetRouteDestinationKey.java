/*
 * Hash key for a subnet route made of the prefix bytes and the prefix length. The same prefix with
 * lengths 48 and 64 gives two distinct keys.
 */
package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;

import java.util.Arrays;

/**
 * Key of a subnet routing table entry: the address prefix and its length in bits.
 */
public class SubnetRouteDestinationKey {

	private final byte[] prefix;

	private final int prefixLength;

	public SubnetRouteDestinationKey(BackboneRouteEntry routeEntry) {
		this.prefix = routeEntry.getIpDestinationPrefix().getAddress();
		this.prefixLength = routeEntry.getPrefixLenght();
	}

	@Override
	public int hashCode() {
		// Both fields enter the hash, matching what equals compares.
		return 31 * Arrays.hashCode(prefix) + prefixLength;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SubnetRouteDestinationKey)) {
			return false;
		}
		SubnetRouteDestinationKey other = (SubnetRouteDestinationKey) obj;
		// All prefix bytes are compared, including bits past prefixLength, so two prefixes of one
		// subnet that differ only in host bits are different keys.
		return prefixLength == other.prefixLength && Arrays.equals(prefix, other.prefix);
	}
}
