package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone;

/**
 * The next hop towards a device and the distance to it.
 */
public class RoutingInformation {

	private final byte[] nextHopAddress;
	private final byte distance;

	public RoutingInformation(byte[] nextHopAddress, byte distance) {
		this.nextHopAddress = nextHopAddress;
		this.distance = distance;
	}

	public byte[] getNextHopAddress() {
		return nextHopAddress;
	}

	public byte getDistance() {
		return distance;
	}
}
