/*
 * Adds a device id to the access point notification fields and is the parent of the device
 * notifications here. Subclasses call its init and toJson first and then add their own elements,
 * so the device id and the inherited fields sit in one flat JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceNotificationDTO extends AccessPointNotificationDTO {

	private String deviceId;

	public DeviceNotificationDTO() {

		super();
	}

	public DeviceNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendNotificationType notificationType) {

		super(accessPointId, callerId, requestId, notificationType);
		this.deviceId = deviceId;
	}

	public String getDeviceId() {

		return this.deviceId;
	}

	public void setDeviceId(final String deviceId) {

		this.deviceId = deviceId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent element leaves the id null.
		this.deviceId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);

		return jsonObject;
	}
}
