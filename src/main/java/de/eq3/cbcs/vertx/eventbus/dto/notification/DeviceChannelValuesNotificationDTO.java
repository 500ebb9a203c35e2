/*
 * Carries a map of parameter names to values for one device channel, on top of the channel fields
 * of DeviceChannelNotificationDTO. The map is copied on construction, on init and in toJson, so
 * this object shares no storage with the caller's map or with the JSON it emits.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Notification carrying parameter values of one channel of a device.
 */
public class DeviceChannelValuesNotificationDTO extends DeviceChannelNotificationDTO {

	private Map<String, Object> values = new HashMap<>();

	public DeviceChannelValuesNotificationDTO() {

		super();
	}

	public DeviceChannelValuesNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId,
			final int requestId, final BackendNotificationType notificationType, final Map<String, Object> values) {

		super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
		// The values argument must not be null, since the HashMap copy constructor rejects null;
		// pass an empty map instead.
		this.values = new HashMap<>(values);
	}

	/**
	 * Returns the live map, so changes made through it or through putDeviceParameter appear in the
	 * next toJson.
	 */
	public Map<String, Object> getValues() {

		return this.values;
	}

	public Set<String> getDeviceParameterKeys() {

		return this.values.keySet();
	}

	public Object getDeviceParameter(final String key) {

		return this.values.get(key);
	}

	public void putDeviceParameter(final String key, final Object value) {

		this.values.put(key, value);
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent values element yields an empty map rather than null.
		this.values = new HashMap<>(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject()).getMap());
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(new HashMap<>(this.values)));

		return jsonObject;
	}
}
