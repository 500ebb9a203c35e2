/*
 * Carries a raw application frame payload as bytes for one device, next to the device notification
 * fields, and moves it through JSON as binary. The payload is set only through the setter or by
 * init, never by a constructor.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceRawApplicationFrameNotificationDTO extends DeviceNotificationDTO {

	private byte[] applicationFramePayloadRaw;

	public DeviceRawApplicationFrameNotificationDTO() {

		super();
	}

	public DeviceRawApplicationFrameNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendNotificationType notificationType) {

		super(accessPointId, deviceId, callerId, requestId, notificationType);
	}

	public DeviceRawApplicationFrameNotificationDTO(final String accessPointId, final String deviceId, final BackendNotificationType notificationType) {

		// Fixes the caller id to "event" and the request id to -1 for notifications built without
		// a caller or request.
		super(accessPointId, deviceId, "event", -1, notificationType);
	}

	public byte[] getApplicationFramePayloadRaw() {

		return this.applicationFramePayloadRaw;
	}

	public void setApplicationFramePayloadRaw(final byte[] applicationFramePayloadRaw) {

		// Stores the given array itself, so later writes to that array change what toJson emits.
		this.applicationFramePayloadRaw = applicationFramePayloadRaw;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent element yields an empty array, so the getter returns non-null after init.
		// Before init or a setter call, the payload is null.
		this.applicationFramePayloadRaw = object.getBinary(CommonEventBusIdentifier.JSON_ELEMENT_APPLICATION_FRAME_RAW_PAYLOAD, new byte[0]);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_APPLICATION_FRAME_RAW_PAYLOAD, this.applicationFramePayloadRaw);

		return jsonObject;
	}
}
