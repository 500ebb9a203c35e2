package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The movement state of an actuator.
 */
public enum ActivityState {

	UNKNOWN,
	UP,
	DOWN,
	STABLE;

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
