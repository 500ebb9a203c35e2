package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * Notifications on the firmware update notification queues ("firmware.update.notification", "firmware.live.update.notification").
 */
public enum OTAUNotificationType {

	UNKNOWN,

	FIRMWARE_UPDATE_OTAU_FRAME_EVENT,

	FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE,

	FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT,

	FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT,

	FIRMWARE_UPDATE_TRANSACTION_PENDING_DO_UPDATE_DEVICE_EVENT;

	/**
	 * @return the constant of the given name, UNKNOWN for null or an unknown name
	 */
	public static OTAUNotificationType getByName(final String name) {

		for (final OTAUNotificationType value : values()) {
			if (value.name().equals(name)) {
				return value;
			}
		}
		return UNKNOWN;
	}
}
