/*
 * Device event whose full constructor fixes the type to
 * FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT; the no-argument form is for init.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

public class OTAUTransactionPreparingUpdateDeviceEventDTO extends OTAUDeviceEventDTO {

	public OTAUTransactionPreparingUpdateDeviceEventDTO() {

		super();
	}

	public OTAUTransactionPreparingUpdateDeviceEventDTO(final String accessPointId, final String deviceId) {

		super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT, accessPointId, deviceId);
	}
}
