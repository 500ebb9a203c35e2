package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The states of a code entry; the optional ones are only sent by some devices.
 */
public enum CodeState {

	IDLE,
	KNOWN_CODE_ID_ENTERED,
	UNKNOWN_CODE_ID_ENTERED,
	CODE_TIMEOUT,
	BLOCKED_TEMPORARY,
	BLOCKED_PERMANENT;

	private static final int NON_OPTIONAL_COUNT = 4;

	public static String[] getAllNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}

	public static String[] getNonOptionalNames() {
		return Arrays.stream(values()).limit(NON_OPTIONAL_COUNT).map(Enum::name).toArray(String[]::new);
	}
}
