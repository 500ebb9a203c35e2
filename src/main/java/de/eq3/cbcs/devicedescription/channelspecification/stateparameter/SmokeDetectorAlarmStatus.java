package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The alarm states of a smoke detector.
 */
public enum SmokeDetectorAlarmStatus {

	IDLE_OFF,
	PRIMARY_ALARM,
	INTRUSION_ALARM,
	SECONDARY_ALARM;

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
