/*
 * Lists the six commands a smoke detector takes, and getNames returns their constant names as
 * strings in declaration order.
 */
package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The commands a smoke detector takes.
 */
public enum SmokeDetectorCommand {

	RESERVED_ALARM_OFF,
	INTRUSION_ALARM_OFF,
	INTRUSION_ALARM,
	SMOKE_TEST,
	COMMUNICATION_TEST,
	COMMUNICATION_TEST_REPEATED;

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
