/*
 * Firmware update notification about one device at one access point: the superclass holds the
 * notification type and this class adds the access point id and device id. init and toJson both
 * call the superclass first and then handle the two ids under the same keys. As a result, an
 * object written by toJson reads back through init with the same ids.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUDeviceEventDTO extends OTAUBaseNotificationDTO {

	private String accessPointId;

	private String deviceId;

	public OTAUDeviceEventDTO() {

		super();
	}

	public OTAUDeviceEventDTO(final OTAUNotificationType notificationType, final String accessPointId, final String deviceId) {

		super(notificationType);
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public String getDeviceId() {

		return this.deviceId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent element leaves the id null, since getString returns null for a missing key.
		this.accessPointId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
		this.deviceId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {

		// The ids are added to the object the superclass built, so type and ids travel in one flat
		// JSON object.
		final JsonObject jsonObject = super.toJson();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);

		return jsonObject;
	}
}
