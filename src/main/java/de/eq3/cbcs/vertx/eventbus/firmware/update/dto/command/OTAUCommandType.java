package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

/**
 * Commands of the background firmware update subsystem ("firmware.update.subsystem.command").
 */
public enum OTAUCommandType {

	UNKNOWN,

	FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES,

	FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE,

	FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE_ON_ACCESSPOINT,

	FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE,

	FIRMWARE_UPDATE_COMMAND_START_UPDATE,

	FIRMWARE_UPDATE_COMMAND_START_UPDATE_FORCED,

	FIRMWARE_UPDATE_COMMAND_CHANGE_CONFIGURATION;

	/**
	 * @return the command type of the given name, UNKNOWN for null or an unknown name
	 */
	public static OTAUCommandType getByName(final String name) {

		for (final OTAUCommandType commandType : values()) {
			if (commandType.name().equals(name)) {
				return commandType;
			}
		}
		return UNKNOWN;
	}
}
