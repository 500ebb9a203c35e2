/*
 * Maps integer codes to kinds of central device command; getByValue scans all constants and
 * returns UNKNOWN (-1) when no code matches, e.g. for 9 or -5.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

public enum CentralDeviceCommandType {

	UNKNOWN(-1),
	DIRECT_EXECUTION_COMMAND(0), 
	UNCONDITIONAL_SWITCH_COMMAND_SHORT_PRESS(1), 
	UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS(2), 
	CONDITIONAL_SWITCH_COMMAND_SHORT_PRESS(3), 
	CONDITIONAL_SWITCH_COMMAND_LONG_PRESS(4),
	LEVEL_COMMAND_SHORT_PRESS(5), 
	LEVEL_COMMAND_LONG_PRESS(6),
	LONG_PRESS_START(7),
	LONG_PRESS_STOP(8);

	/**
	 * Codes 0 to 8 have no gaps, so any received code outside that range resolves to UNKNOWN.
	 */
	private final int value;

	private CentralDeviceCommandType(final int value) {

		this.value = value;
	}

	public static CentralDeviceCommandType getByValue(final int value) {

		for (final CentralDeviceCommandType commandType : CentralDeviceCommandType.values()) {

			if (commandType.getValue() == value) {

				return commandType;
			}
		}

		return CentralDeviceCommandType.UNKNOWN;
	}

	public int getValue() {

		return this.value;
	}
}
