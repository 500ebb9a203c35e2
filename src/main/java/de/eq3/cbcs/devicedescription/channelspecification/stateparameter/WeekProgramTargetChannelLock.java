package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The lock states of a week program target channel.
 */
public enum WeekProgramTargetChannelLock {

	PROGRAM_LOCKED,
	PROGRAM_UNLOCKED,
	PROGRAM_TEMPORARY_UNLOCKED;

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
