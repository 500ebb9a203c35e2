/*
 * Remembers one multicast frame (source, destination and payload) and when it was last seen.
 * isFrameEqual matches a new frame against it, setLastOccurencyTimestamp restarts the ignore
 * window, and isTimedOut tells when the window has run out.
 */
package de.eq3.cbcs.server.core.routing;

import java.util.Arrays;

/**
 * A multicast frame seen recently; a repetition of it within {@link #TIMEOUT_MILLIS} is not routed again.
 */
public class MulticastIgnoreItem {

	private static final long TIMEOUT_MILLIS = 10_000L;

	private final int ipSource;

	private final int destination;

	private final byte[] payload;

	private long lastOccurencyTimestamp;

	public MulticastIgnoreItem(int ipSource, int destination, byte[] payload, long timestamp) {
		this.ipSource = ipSource;
		this.destination = destination;
		this.payload = payload;
		this.lastOccurencyTimestamp = timestamp;
	}

	public boolean isTimedOut(long now) {
		// The comparison is strict: last seen at 1000 and checked at 11000 gives 10000, which is
		// still valid; checked at 11001 it is timed out.
		return now - lastOccurencyTimestamp > TIMEOUT_MILLIS;
	}

	public boolean isFrameEqual(int ipSource, int destination, byte[] payload) {
		// Payloads are compared by content, not by reference.
		return this.ipSource == ipSource && this.destination == destination && Arrays.equals(this.payload, payload);
	}

	public void setLastOccurencyTimestamp(long lastOccurencyTimestamp) {
		this.lastOccurencyTimestamp = lastOccurencyTimestamp;
	}
}
