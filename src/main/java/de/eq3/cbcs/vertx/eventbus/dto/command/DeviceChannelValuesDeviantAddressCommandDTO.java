/*
 * Channel values command that also carries a deviant address string, stored in JSON under its own
 * key after all inherited fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;
import java.util.Map;

public class DeviceChannelValuesDeviantAddressCommandDTO extends DeviceChannelValuesCommandDTO {

	private String deviantAddress;

	public DeviceChannelValuesDeviantAddressCommandDTO() {

		super();
	}

	public DeviceChannelValuesDeviantAddressCommandDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendCommandType commandType, final Map<String, Object> values, final String deviantAddress) {

		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType, values);
		// The remaining arguments pass through to the values constructor, including the map, which
		// is kept as given.
		this.deviantAddress = deviantAddress;
	}

	public String getDeviantAddress() {

		return this.deviantAddress;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing key leaves the address null, and toJson then writes that null back.
		this.deviantAddress = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVIANT_ADDRESS);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVIANT_ADDRESS, this.deviantAddress);

		return jsonObject;
	}
}
