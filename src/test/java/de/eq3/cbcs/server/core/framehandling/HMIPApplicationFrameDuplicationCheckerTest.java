/*
 * Checks HMIPApplicationFrameDuplicationChecker.isFrameDuplicated by feeding one device's status
 * frames with rising time values and asserting which ones count as repeats, then clearing the
 * device's history with removeDeviceHistory.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.Vertx;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HMIPApplicationFrameDuplicationCheckerTest {

	private static final byte[] DEVICE = { 0x12, 0x34, 0x56 };

	private static final byte[] ACCESS_POINT = { 0x78, 0x21, 0x00 };

	/**
	 * Each test gets a new instance, and the checker is handed it on every call, so earlier tests
	 * leave no history behind.
	 */
	private Vertx vertx;

	@BeforeEach
	void startVertx() {
		vertx = Vertx.vertx();
	}

	@AfterEach
	void closeVertx() {
		vertx.close();
	}

	/**
	 * Only the low-battery flag varies, so two frames built from one header differ in content
	 * alone.
	 */
	private static StatusFrame statusFrame(ApplicationHeader header, boolean lowBat) {
		StatusFrame frame = new StatusFrame(header);
		frame.setLowBat(lowBat);
		return frame;
	}

	@Test
	void repeatedFrameIsDuplicatedUntilSequenceOrContentOrTimeDiffers() {
		ApplicationHeader header = new ApplicationHeader(DEVICE, ACCESS_POINT, false, false, ApplicationFrameType.STATUS, (byte) 5);
		String deviceId = "3014F711A0001F5A49A1B8F2";

		assertFalse(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, deviceId, ListenerMode.PERMANENT_LISTENER,
				header, statusFrame(header, false), 1_000));
		// Same header, sequence number 5 and content, 1_000 later: reported as a repeat.
		assertTrue(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, deviceId, ListenerMode.PERMANENT_LISTENER,
				header, statusFrame(header, false), 2_000));
		// other content with the same sequence number
		assertFalse(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, deviceId, ListenerMode.PERMANENT_LISTENER,
				header, statusFrame(header, true), 3_000));

		ApplicationHeader next = new ApplicationHeader(DEVICE, ACCESS_POINT, false, false, ApplicationFrameType.STATUS, (byte) 6);
		// A new sequence number, 6, counts as new even though its content matches the frame at
		// 3_000.
		assertFalse(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, deviceId, ListenerMode.PERMANENT_LISTENER,
				next, statusFrame(next, true), 4_000));
		// the same frame long after is a new one
		assertFalse(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, deviceId, ListenerMode.PERMANENT_LISTENER,
				next, statusFrame(next, true), 100_000));

		// At 100_500 the frame is only 500 after an identical one, closer than the 1_000 gap that
		// was a repeat above, so the false result depends on the history having been cleared.
		HMIPApplicationFrameDuplicationChecker.removeDeviceHistory(vertx, "AP", deviceId, false);
		assertFalse(HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, deviceId, ListenerMode.PERMANENT_LISTENER,
				next, statusFrame(next, true), 100_500));
	}
}
