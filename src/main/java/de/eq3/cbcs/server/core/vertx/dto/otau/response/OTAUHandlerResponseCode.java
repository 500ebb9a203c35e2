package de.eq3.cbcs.server.core.vertx.dto.otau.response;

/**
 * State reports of an update handler to its update subsystem.
 */
public enum OTAUHandlerResponseCode {

	UNKNOWN,

	TASK_STARTED,

	TASK_CONTINUED,

	TASK_SUSPENDED,

	TASK_FINISHED,

	TASK_ABORTED,

	DEVICE_ABORTED;

	/**
	 * @return the constant of the given name, UNKNOWN for null or an unknown name
	 */
	public static OTAUHandlerResponseCode getByName(final String name) {

		for (final OTAUHandlerResponseCode value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		return UNKNOWN;
	}
}
