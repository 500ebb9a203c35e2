package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

/**
 * Commands of the firmware loader ("firmware.update.loader.command").
 */
public enum FirmwareLoaderCommandType {

	UNKNOWN,

	FIRMWARE_UPDATE_COMMAND_LOAD_ALL,

	FIRMWARE_UPDATE_COMMAND_LOAD_TYPE;

	/**
	 * @return the command type of the given name, UNKNOWN for null or an unknown name
	 */
	public static FirmwareLoaderCommandType getByName(final String name) {

		for (final FirmwareLoaderCommandType commandType : values()) {
			if (commandType.name().equals(name)) {
				return commandType;
			}
		}
		return UNKNOWN;
	}
}
