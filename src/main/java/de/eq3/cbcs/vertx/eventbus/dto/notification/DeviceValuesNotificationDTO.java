/*
 * Carries a map of parameter names to values for a whole device, read and written under the same
 * values key as the single-channel variant. The map is copied on construction, on init and in
 * toJson, so this object shares no storage with the caller's map or with the JSON it emits.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Notification carrying parameter values of a device (not bound to a channel).
 */
public class DeviceValuesNotificationDTO extends DeviceNotificationDTO {

	private Map<String, Object> values = new HashMap<>();

	public DeviceValuesNotificationDTO() {

		super();
	}

	public DeviceValuesNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId,
			final BackendNotificationType notificationType, final Map<String, Object> values) {

		super(accessPointId, deviceId, callerId, requestId, notificationType);
		this.values = new HashMap<>(values);
	}

	/**
	 * Returns the live key set, so removing a key through it removes that value from the map.
	 */
	public Set<String> getDeviceParameterKeys() {

		return this.values.keySet();
	}

	public Object getDeviceParameter(final String key) {

		return this.values.get(key);
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.values = new HashMap<>(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject()).getMap());
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(new HashMap<>(this.values)));

		return jsonObject;
	}
}
