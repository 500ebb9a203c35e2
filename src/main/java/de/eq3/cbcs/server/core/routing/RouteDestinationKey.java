/*
 * Lets a destination address serve as a hash key. Plain byte arrays compare by identity, so
 * hashCode and equals here compare contents.
 */
package de.eq3.cbcs.server.core.routing;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;

import java.util.Arrays;

/**
 * Key of a routing table entry: the address of the destination.
 */
public class RouteDestinationKey {

	private final byte[] destination;

	public RouteDestinationKey(byte[] destination) {
		// The array is stored as given, not copied. Changing it after the key is put into a map
		// changes its hash and loses the entry.
		this.destination = destination;
	}

	public RouteDestinationKey(BackboneRouteEntry routeEntry) {
		this(routeEntry.getIpDestinationPrefix().getAddress());
	}

	public byte[] getDestination() {
		return destination;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(destination);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof RouteDestinationKey)) {
			return false;
		}
		return Arrays.equals(destination, ((RouteDestinationKey) obj).destination);
	}
}
