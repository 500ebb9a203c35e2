/*
 * Gathers parameter values of several channels of one device, keyed by channel index, and converts
 * them to and from one JSON object whose field names are the indexes as decimal text. Values enter
 * per channel through putDeviceParameter or the single-channel constructor and are read back per
 * channel. The lookup methods return null for a channel that has no map.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Notification carrying parameter values of several channels of a device, collected in one transaction.
 */
public class DeviceChannelsValuesNotificationDTO extends DeviceNotificationDTO {

	/**
	 * A TreeMap keeps channel indexes ascending, so toJson writes channels in that order: channels
	 * 3 and 1 come out as "1" then "3".
	 */
	private Map<Integer, Map<String, Object>> channelValues = new TreeMap<>();

	public DeviceChannelsValuesNotificationDTO() {

		super();
	}

	public DeviceChannelsValuesNotificationDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId,
			final BackendNotificationType notificationType) {

		super(accessPointId, deviceId, callerId, requestId, notificationType);
	}

	public DeviceChannelsValuesNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId,
			final int requestId, final BackendNotificationType notificationType, final Map<String, Object> values) {

		this(accessPointId, deviceId, callerId, requestId, notificationType);
		// Copies the given values, so later changes to the caller's map do not reach this
		// notification.
		this.channelValues.put(channelIndex, new HashMap<>(values));
	}

	public Set<Integer> getChannels() {

		return this.channelValues.keySet();
	}

	public Map<String, Object> getValues(final int channelIndex) {

		return this.channelValues.get(channelIndex);
	}

	public Set<String> getDeviceChannelParameterKeys(final int channelIndex) {

		final Map<String, Object> values = this.channelValues.get(channelIndex);
		return values == null ? null : values.keySet();
	}

	public Object getDeviceParameter(final int channelIndex, final String key) {

		final Map<String, Object> values = this.channelValues.get(channelIndex);
		return values == null ? null : values.get(key);
	}

	public void putDeviceParameter(final int channelIndex, final String key, final Object value) {

		// The inner map is created on first use: putDeviceParameter(2, "LEVEL", 0.5) on an empty
		// notification leaves {2={LEVEL=0.5}}.
		this.channelValues.computeIfAbsent(channelIndex, index -> new HashMap<>()).put(key, value);
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// Replaces the map rather than merging into it, so values put before init are dropped.
		this.channelValues = new TreeMap<>();
		final JsonObject channels = object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES, new JsonObject());
		for (final String channel : channels.fieldNames()) {
			// Each field name must parse as an integer, or Integer.valueOf throws
			// NumberFormatException, and each value must be a JSON object. "01" and "1" both map
			// to channel 1, and whichever is read last wins.
			this.channelValues.put(Integer.valueOf(channel), new HashMap<>(channels.getJsonObject(channel).getMap()));
		}
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		final JsonObject channels = new JsonObject();
		for (final Map.Entry<Integer, Map<String, Object>> entry : this.channelValues.entrySet()) {
			// Each channel's map is copied before wrapping, so the emitted JsonObject does not
			// share storage with this notification.
			channels.put(String.valueOf(entry.getKey()), new JsonObject(new HashMap<>(entry.getValue())));
		}
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES, channels);

		return jsonObject;
	}
}
