package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The commands of a self calibration.
 */
public enum SelfCalibrationCommand {

	STOP,
	START;

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}
}
