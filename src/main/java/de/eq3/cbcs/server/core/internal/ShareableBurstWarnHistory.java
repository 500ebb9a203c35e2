package de.eq3.cbcs.server.core.internal;

import io.vertx.core.shareddata.Shareable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The recent transmissions (bursts) to one non permanent listening device. The burst limit warning is due as soon as
 * more than {@link #WARN_LIMIT} bursts fall into the last {@link #WINDOW_MILLIS}.
 */
public class ShareableBurstWarnHistory implements Shareable {

	/** Name of the shared map that holds one history per device id. */
	public static final String MAP_NAME = "server.hmip.core.burst.warn.history";

	/** Observed period in milliseconds (one hour). */
	private static final long WINDOW_MILLIS = 60L * 60L * 1000L;

	/** Number of bursts within the period from which on the warning is given. */
	private static final int WARN_LIMIT = 100;

	private final String deviceId;

	private final Deque<Long> timestamps = new ArrayDeque<>();

	public ShareableBurstWarnHistory(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Records a burst at the given time.
	 *
	 * @return true if the warn limit is reached
	 */
	public synchronized boolean addTimestampAndCheck(long timestamp) {
		timestamps.addLast(timestamp);
		return checkLimit(timestamp);
	}

	/**
	 * @return true if the warn limit is reached now
	 */
	public synchronized boolean checkLimit() {
		return checkLimit(System.currentTimeMillis());
	}

	private boolean checkLimit(long now) {
		while (!timestamps.isEmpty() && timestamps.peekFirst() < now - WINDOW_MILLIS) {
			timestamps.removeFirst();
		}
		return timestamps.size() >= WARN_LIMIT;
	}
}
