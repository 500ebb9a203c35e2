/*
 * Access-point notification that reports the state and progress of a live update together with a
 * device id. The device id uses the shared device-id key, so it appears in JSON under the same
 * name as in device commands. The fields have no getters and are set only by the constructor or by
 * init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointLiveUpdateNotificationDTO extends AccessPointNotificationDTO {

	private String liveUpdateState;

	private double liveUpdateProgress;

	private String deviceId;

	public AccessPointLiveUpdateNotificationDTO() {

		super();
	}

	public AccessPointLiveUpdateNotificationDTO(final String accessPointId, final String callerId, final int requestId, final BackendNotificationType notificationType, final String liveUpdateState, final double liveUpdateProgress, final String deviceId) {

		super(accessPointId, callerId, requestId, notificationType);
		this.liveUpdateState = liveUpdateState;
		this.liveUpdateProgress = liveUpdateProgress;
		this.deviceId = deviceId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.liveUpdateState = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIVEUPDATE_STATE);
		// Progress is a double that defaults to 0.0 when absent. The state and the device id stay
		// null when absent.
		this.liveUpdateProgress = object.getDouble(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIVEUPDATE_PROGRESS, 0.0);
		this.deviceId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIVEUPDATE_STATE, this.liveUpdateState);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_LIVEUPDATE_PROGRESS, this.liveUpdateProgress);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);

		return jsonObject;
	}
}
