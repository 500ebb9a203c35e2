package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The states of a valve drive; newer drives also report an error position.
 */
public enum ValveState {

	STATE_NOT_AVAILABLE,
	RUN_TO_START,
	WAIT_FOR_ADAPTION,
	ADAPTION_IN_PROGRESS,
	ADAPTION_DONE,
	TOO_TIGHT,
	ADJUSTMENT_TOO_BIG,
	ADJUSTMENT_TOO_SMALL,
	ERROR_POSITION;

	public static String[] getNames(boolean supportsErrorPosition) {
		return Arrays.stream(values()).filter(state -> supportsErrorPosition || state != ERROR_POSITION).map(Enum::name)
			.toArray(String[]::new);
	}
}
