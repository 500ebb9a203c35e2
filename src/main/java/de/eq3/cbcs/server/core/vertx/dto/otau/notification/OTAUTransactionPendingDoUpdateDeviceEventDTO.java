/*
 * Device event whose full constructor fixes the type to
 * FIRMWARE_UPDATE_TRANSACTION_PENDING_DO_UPDATE_DEVICE_EVENT; the no-argument form is for init.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

public class OTAUTransactionPendingDoUpdateDeviceEventDTO extends OTAUDeviceEventDTO {

	public OTAUTransactionPendingDoUpdateDeviceEventDTO() {

		super();
	}

	public OTAUTransactionPendingDoUpdateDeviceEventDTO(final String accessPointId, final String deviceId) {

		super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_DO_UPDATE_DEVICE_EVENT, accessPointId, deviceId);
	}
}
