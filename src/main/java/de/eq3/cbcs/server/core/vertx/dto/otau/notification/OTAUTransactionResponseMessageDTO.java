/*
 * Frame-carrying notification for a command response: the full constructor fixes the type to
 * FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE, and the no-argument form is for init.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

public class OTAUTransactionResponseMessageDTO extends OTAUGenericDeviceFrameDTO {

	public OTAUTransactionResponseMessageDTO() {

		super();
	}

	public OTAUTransactionResponseMessageDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final byte[] frameData) {

		super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE, accessPointId, deviceId, callerId, requestId, frameData);
	}
}
