/*
 * Lists the five results a smoke detector test can report, and getNames returns their constant
 * names in declaration order.
 */
package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The results of a smoke detector test.
 */
public enum SmokeDetectorTestResult {

	NONE,
	SMOKE_TEST_OK,
	SMOKE_TEST_FAILED,
	COMMUNICATION_TEST_SENT,
	COMMUNICATION_TEST_OK;

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
