package de.eq3.cbcs.server.core.routing;

/**
 * A frame routed on behalf of a device, whose answer from the destination is awaited.
 */
public class RoutingResponseEntry {

	private final int routingRequestId;

	private final byte[] ipSource;

	private final byte[] ipDestination;

	private final long timestamp = System.currentTimeMillis();

	public RoutingResponseEntry(int routingRequestId, byte[] ipSource, byte[] ipDestination) {
		this.routingRequestId = routingRequestId;
		this.ipSource = ipSource;
		this.ipDestination = ipDestination;
	}

	public int getRoutingRequestId() {
		return routingRequestId;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
