package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The status that accompanies a measured or driven value.
 */
public enum StateParameterStatus {

	NORMAL,
	UNKNOWN,
	OVERFLOW,
	UNDERFLOW,
	ERROR,
	INVALID,
	UNUSED,
	EXTERNAL;

	private static String[] names(StateParameterStatus... states) {
		return Arrays.stream(states).map(Enum::name).toArray(String[]::new);
	}

	public static String[] getNorUnknNames() {
		return names(NORMAL, UNKNOWN);
	}

	public static String[] getNorUnknOverNames() {
		return names(NORMAL, UNKNOWN, OVERFLOW);
	}

	public static String[] getNorUnknOverUnderNames() {
		return names(NORMAL, UNKNOWN, OVERFLOW, UNDERFLOW);
	}

	public static String[] getNorUnknOverUnderErrNames() {
		return names(NORMAL, UNKNOWN, OVERFLOW, UNDERFLOW, ERROR);
	}

	public static String[] getNorUnknOverExternalNames() {
		return names(NORMAL, UNKNOWN, OVERFLOW, EXTERNAL);
	}

	/** @return the states of a shade level: normal, unknown, overflow, underflow, error, invalid, unused */
	public static String[] getShadeLevelStateNames() {
		return names(NORMAL, UNKNOWN, OVERFLOW, UNDERFLOW, ERROR, INVALID, UNUSED);
	}
}
