/*
 * Device-channel command that also names a second device and channel, the other end of a link.
 * Both pairs travel in one JSON object: the first through the parent's keys and the second through
 * the DEVICE_II keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class LinkCommandDTO extends DeviceChannelCommandDTO {

	private String secondDeviceId;

	private int secondChannelIndex;

	public LinkCommandDTO() {

		super();
	}

	public LinkCommandDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendCommandType commandType, final String secondDeviceId, final int secondChannelIndex) {

		super(accessPointId, deviceId, channelIndex, callerId, requestId, commandType);
		this.secondDeviceId = secondDeviceId;
		this.secondChannelIndex = secondChannelIndex;
	}

	public String getSecondDeviceId() {

		return this.secondDeviceId;
	}

	public int getSecondChannelIndex() {

		return this.secondChannelIndex;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent second device id stays null, and an absent second channel index becomes 0, so
		// a missing partner channel looks the same as channel 0.
		this.secondDeviceId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_ID);
		this.secondChannelIndex = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_ID, this.secondDeviceId);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_II_CHANNEL_INDEX, this.secondChannelIndex);

		return jsonObject;
	}
}
