/*
 * Access-point command that switches one channel on several devices at once. It holds the device
 * ids, the channel index, a long-press flag and an event counter. The full constructor fixes the
 * command type to VIRTUAL_REMOTE_CONTROL_UNCONDITIONAL_SWITCH_MULTI_DEVICE. init and toJson mirror
 * each other key by key; the long-press and counter keys are literal strings rather than shared
 * identifiers.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.LinkedList;
import java.util.List;

public class VirtualRemoteControlCommandDTO extends AccessPointCommandDTO {

	private List<String> deviceIds;

	private int channelIndex;

	private boolean longPress;

	private byte eventCounter;

	public VirtualRemoteControlCommandDTO() {

		super();
	}

	public VirtualRemoteControlCommandDTO(final String accessPointId, final List<String> deviceIds, final int channelIndex, final boolean longPress, final byte eventCounter, final String callerId, final int requestId) {

		super(accessPointId, callerId, requestId, BackendCommandType.VIRTUAL_REMOTE_CONTROL_UNCONDITIONAL_SWITCH_MULTI_DEVICE);
		this.deviceIds = deviceIds;
		this.channelIndex = channelIndex;
		this.longPress = longPress;
		this.eventCounter = eventCounter;
	}

	public List<String> getDeviceIds() {

		return this.deviceIds;
	}

	public int getChannelIndex() {

		return this.channelIndex;
	}

	public boolean isLongPress() {

		return this.longPress;
	}

	public byte getEventCounter() {

		return this.eventCounter;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.deviceIds = new LinkedList<>();
		// A missing list gives an empty array, so deviceIds is never null after init.
		final JsonArray deviceIdArray = object.getJsonArray(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID_LIST, new JsonArray());
		for (int i = 0; i < deviceIdArray.size(); i++) {
			this.deviceIds.add(deviceIdArray.getString(i));
		}
		this.channelIndex = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
		this.longPress = object.getBoolean("virtualremotecontrol.longpress", false);
		// The JSON integer is cut to its low 8 bits, so 200 becomes -56 and 256 becomes 0.
		this.eventCounter = object.getInteger("virtualremotecontrol.eventcounter", 0).byteValue();
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		// Copies the ids into a new list for the array. deviceIds must be non-null at this point,
		// which means it was set by the full constructor or by init.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID_LIST, new JsonArray(new LinkedList<Object>(this.deviceIds)));
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, this.channelIndex);
		jsonObject.put("virtualremotecontrol.longpress", this.longPress);
		jsonObject.put("virtualremotecontrol.eventcounter", this.eventCounter);

		return jsonObject;
	}
}
