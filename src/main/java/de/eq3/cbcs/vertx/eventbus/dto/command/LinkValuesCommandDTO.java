/*
 * Link command that also carries a map of named values, stored as a nested JSON object under the
 * values key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;
import java.util.HashMap;
import java.util.Map;

public class LinkValuesCommandDTO extends LinkCommandDTO {

	private Map<String, Object> values;

	public LinkValuesCommandDTO() {

		super();
	}

	public LinkValuesCommandDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendCommandType commandType, final String secondDeviceId, final int secondChannelIndex, final Map<String, Object> values) {

		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, secondDeviceId, secondChannelIndex);
		this.values = values;
	}

	public Map<String, Object> getValues() {

		return this.values;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// Copies the nested object's map into a fresh HashMap, so later edits to values do not
		// reach the source JSON. A missing key gives an empty map rather than null.
		this.values = object.containsKey(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES) ? new HashMap<>(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES).getMap()) : new HashMap<>();
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		// A null map, which the default constructor leaves in place, is written as an empty JSON
		// object.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES, new JsonObject(this.values != null ? this.values : new HashMap<>()));

		return jsonObject;
	}
}
