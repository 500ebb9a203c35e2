/*
 * Carries three update state strings of a device on top of the device notification fields. The
 * full constructor sets all three. init reads them from the JSON object and toJson writes them
 * back under the same keys, each after the parent has handled its own elements.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceUpdateStateNotificationDTO extends DeviceNotificationDTO {

	private String updateState;

	private String liveUpdateState;

	private String liveServerUpdateState;

	public DeviceUpdateStateNotificationDTO() {

		super();
	}

	public DeviceUpdateStateNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendNotificationType notificationType, final String updateState, final String liveUpdateState, final String liveServerUpdateState) {

		super(accessPointId, deviceId, callerId, requestId, notificationType);
		this.updateState = updateState;
		this.liveUpdateState = liveUpdateState;
		this.liveServerUpdateState = liveServerUpdateState;
	}

	public String getUpdateState() {

		return this.updateState;
	}

	public String getLiveUpdateState() {

		return this.liveUpdateState;
	}

	public String getLiveServerUpdateState() {

		return this.liveServerUpdateState;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// Each absent element reads as null, and the three are read independently, so one may be
		// present while the others are null.
		this.updateState = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_UPDATESTATE);
		this.liveUpdateState = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVEUPDATESTATE);
		this.liveServerUpdateState = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVE_SERVER_UPDATE_STATE);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		// Null states are still written, so the keys appear with JSON null values, and a following
		// init reads them back as null.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_UPDATESTATE, this.updateState);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVEUPDATESTATE, this.liveUpdateState);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVE_SERVER_UPDATE_STATE, this.liveServerUpdateState);

		return jsonObject;
	}
}
