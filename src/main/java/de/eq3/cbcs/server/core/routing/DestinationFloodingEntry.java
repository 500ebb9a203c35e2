package de.eq3.cbcs.server.core.routing;

/**
 * Limits the flooding of frames towards a destination without a known route: at most {@link #MAX_FLOODINGS}
 * floodings within {@link #PERIOD_MILLIS}.
 */
public class DestinationFloodingEntry {

	private static final int MAX_FLOODINGS = 3;

	private static final long PERIOD_MILLIS = 60_000L;

	private final byte[] destination;

	private long periodStart = 0;

	private int floodings = 0;

	public DestinationFloodingEntry(byte[] destination) {
		this.destination = destination;
	}

	public byte[] getDestination() {
		return destination;
	}

	/**
	 * Counts a flooding at the given time if it is allowed.
	 *
	 * @return true if the frame may be flooded
	 */
	public synchronized boolean isFloodingAllowed(long now) {
		if (now - periodStart > PERIOD_MILLIS) {
			periodStart = now;
			floodings = 0;
		}
		if (floodings >= MAX_FLOODINGS) {
			return false;
		}
		floodings++;
		return true;
	}
}
