package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.routing;

import java.nio.ByteBuffer;

/**
 * A multicast address the routing TRX forwards to the host.
 */
public class MulticastFilter {

	private final byte[] multicastAddress;

	public MulticastFilter(byte[] multicastAddress) {
		this.multicastAddress = multicastAddress;
	}

	/**
	 * Writes the filter entry into a routing command.
	 */
	public void fillByteBuffer(ByteBuffer buffer) {
		buffer.put(multicastAddress);
	}
}
