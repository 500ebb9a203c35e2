package de.eq3.cbcs.server.core.routing;

import io.vertx.core.shareddata.Shareable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The routed frames of one access point whose answers are awaited, by routing request id. Entries older than
 * {@link #RESPONSE_TIMEOUT_MILLIS} are dropped.
 */
public class ShareableRoutingResponseManager implements Shareable {

	private static final long RESPONSE_TIMEOUT_MILLIS = 30_000L;

	private final String accessPointId;

	private final Map<Integer, RoutingResponseEntry> pendingResponses = new ConcurrentHashMap<>();

	public ShareableRoutingResponseManager(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	/**
	 * Records a routed frame whose answer is awaited.
	 */
	public void startWaitForResponse(RoutingResponseEntry entry) {
		long now = System.currentTimeMillis();
		for (Iterator<RoutingResponseEntry> it = pendingResponses.values().iterator(); it.hasNext();) {
			if (now - it.next().getTimestamp() > RESPONSE_TIMEOUT_MILLIS) {
				it.remove();
			}
		}
		pendingResponses.put(entry.getRoutingRequestId(), entry);
	}
}
