package de.eq3.cbcs.server.core.vertx.dto.live_otau.command;

/**
 * Commands of the live firmware update subsystem ("firmware.live.update.subsystem.command").
 */
public enum LiveOTAUCommandType {

	UNKNOWN,

	FIRMWARE_UPDATE_COMMAND_START_UPDATE;

	/**
	 * @return the constant of the given name, UNKNOWN for null or an unknown name
	 */
	public static LiveOTAUCommandType getByName(final String name) {

		for (final LiveOTAUCommandType value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		return UNKNOWN;
	}
}
