package de.eq3.cbcs.server.core.vertx.dto.live_otau.response;

/**
 * Answer of the live firmware update subsystem to a start update command.
 */
public enum StartUpdateResponseCode {

	UNKNOWN,

	OK,

	UPDATE_SLOT_NOT_AVAILABLE,

	ACCESS_POINT_NOT_CONNECTED,

	UNKNOWN_DEVICE,

	INTERNAL_ERROR;

	/**
	 * @return the constant of the given name, UNKNOWN for null or an unknown name
	 */
	public static StartUpdateResponseCode getByName(final String name) {

		for (final StartUpdateResponseCode value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		return UNKNOWN;
	}
}
