/*
 * Frame-carrying notification whose full constructor fixes the type to
 * FIRMWARE_UPDATE_OTAU_FRAME_EVENT; the no-argument constructor is for filling the object through
 * init.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

public class OTAUOTAUFrameEventDTO extends OTAUGenericDeviceFrameDTO {

	public OTAUOTAUFrameEventDTO() {

		super();
	}

	public OTAUOTAUFrameEventDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final byte[] frameData) {

		super(OTAUNotificationType.FIRMWARE_UPDATE_OTAU_FRAME_EVENT, accessPointId, deviceId, callerId, requestId, frameData);
	}
}
