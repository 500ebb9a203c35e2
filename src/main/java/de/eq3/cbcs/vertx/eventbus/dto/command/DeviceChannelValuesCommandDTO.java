/*
 * Channel command carrying a map of named parameter values. The map is read from and written to
 * JSON as a nested object under the device values key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DeviceChannelValuesCommandDTO extends DeviceChannelCommandDTO {

	private Map<String, Object> values;

	public DeviceChannelValuesCommandDTO() {

		super();
	}

	public DeviceChannelValuesCommandDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendCommandType commandType, final Map<String, Object> values) {

		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType);
		// The caller's map is kept, not copied, so later changes to it show through here.
		this.values = values;
	}

	public Map<String, Object> getValues() {

		return this.values;
	}

	public Set<String> getDeviceParameterKeys() {

		// A live key set of the map; values is null after the empty constructor until init runs.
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

		// Takes a shallow copy of the nested map, or an empty map when the key is missing, so
		// putDeviceParameter never writes into the source JSON's map.
		this.values = object.containsKey(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES) ? new HashMap<>(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES).getMap()) : new HashMap<>();
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		// A null map is written as an empty object.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(this.values != null ? this.values : new HashMap<>()));

		return jsonObject;
	}
}
