/*
 * Device command narrowed to one channel: adds a channel index to the DeviceCommandDTO fields and
 * maps it to and from JSON after them.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceChannelCommandDTO extends DeviceCommandDTO {

	private int channelIndex;

	public DeviceChannelCommandDTO() {

		super();
	}

	public DeviceChannelCommandDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendCommandType commandType) {

		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.channelIndex = channelIndex;
	}

	public int getChannelIndex() {

		return this.channelIndex;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing index reads as 0, the same as an index that was never set.
		this.channelIndex = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, this.channelIndex);

		return jsonObject;
	}
}
