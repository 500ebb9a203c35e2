package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.Arrays;

/**
 * Recognises application frames that a device repeats (same sequence number, frame type and payload within a short
 * time), so that they are handled only once. The last frame of each device is kept in a shared map, so that all
 * instances of the frame handler see it.
 */
public final class HMIPApplicationFrameDuplicationChecker {

	private static final String MAP_NAME = "server.hmip.core.application.frame.history";

	/** Time within which a permanent listener's repetition counts as duplicate. */
	private static final long PERMANENT_LISTENER_WINDOW_MILLIS = 10_000L;

	/** Time within which the repetition of a device that sleeps in between counts as duplicate. */
	private static final long NON_PERMANENT_LISTENER_WINDOW_MILLIS = 30_000L;

	private HMIPApplicationFrameDuplicationChecker() {
	}

	/**
	 * Checks the frame against the last frame of the device and records it.
	 *
	 * @return true if the frame repeats the last one of the device
	 */
	public static boolean isFrameDuplicated(Vertx vertx, String deviceId, ListenerMode listenerMode,
			ApplicationHeader header, IHomeMaticIPFrame frame, long timestamp) {
		byte[] payload;
		try {
			payload = frame.getPayload();
		} catch (InvalidParameterLengthException e) {
			payload = new byte[0];
		}
		LastFrame received = new LastFrame(header.getApplicationSequencenumber(), frame.getFrameType().name(), payload,
				timestamp);
		LocalMap<String, LastFrame> history = vertx.sharedData().getLocalMap(MAP_NAME);
		LastFrame last = history.put(deviceId, received);
		if (last == null) {
			return false;
		}
		long window = listenerMode != null && listenerMode.isNonPermanentListener() ? NON_PERMANENT_LISTENER_WINDOW_MILLIS
				: PERMANENT_LISTENER_WINDOW_MILLIS;
		return last.sequenceNumber == received.sequenceNumber && last.frameType.equals(received.frameType)
				&& Arrays.equals(last.payload, received.payload) && timestamp - last.timestamp >= 0
				&& timestamp - last.timestamp < window;
	}

	/**
	 * Forgets the last frame of a device (it was excluded or replaced).
	 *
	 * @param onlyIfExpired true to forget it only when it is older than the longest duplicate window
	 */
	public static void removeDeviceHistory(Vertx vertx, String accessPointId, String deviceId, boolean onlyIfExpired) {
		LocalMap<String, LastFrame> history = vertx.sharedData().getLocalMap(MAP_NAME);
		LastFrame last = history.get(deviceId);
		if (last != null && (!onlyIfExpired
				|| System.currentTimeMillis() - last.timestamp >= NON_PERMANENT_LISTENER_WINDOW_MILLIS)) {
			history.remove(deviceId);
		}
	}

	/** The last application frame of a device. */
	private static final class LastFrame implements Shareable {

		private final byte sequenceNumber;

		private final String frameType;

		private final byte[] payload;

		private final long timestamp;

		private LastFrame(byte sequenceNumber, String frameType, byte[] payload, long timestamp) {
			this.sequenceNumber = sequenceNumber;
			this.frameType = frameType;
			this.payload = payload;
			this.timestamp = timestamp;
		}
	}
}
