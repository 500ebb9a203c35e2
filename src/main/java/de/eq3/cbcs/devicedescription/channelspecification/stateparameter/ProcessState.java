package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * Whether a process (a moving or changing output) has come to rest.
 */
public enum ProcessState {

	STABLE,
	NOT_STABLE;

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
