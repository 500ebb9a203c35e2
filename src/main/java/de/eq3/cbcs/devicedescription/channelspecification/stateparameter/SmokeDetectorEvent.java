/*
 * Pairs each smoke detector event with its numeric value; getNames and getValues return parallel
 * arrays in declaration order, so index i of both describes the same event.
 */
package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import java.util.Arrays;

/**
 * The events of a smoke detector, with their on air values.
 */
public enum SmokeDetectorEvent {

	NO_OPERATION(0),
	SMOKE_ALARM(1),
	INTRUSION_ALARM(2),
	SMOKE_TEST(3),
	COMMUNICATION_TEST(4),
	/**
	 * NO_OPERATION_REPEATED breaks the 0 to 4 run, so a value cannot be taken from ordinal(),
	 * which is 5 here.
	 */
	NO_OPERATION_REPEATED(128);

	private final int value;

	SmokeDetectorEvent(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static String[] getNames() {
		return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
	}

	public static int[] getValues() {
		return Arrays.stream(values()).mapToInt(SmokeDetectorEvent::getValue).toArray();
	}
}
