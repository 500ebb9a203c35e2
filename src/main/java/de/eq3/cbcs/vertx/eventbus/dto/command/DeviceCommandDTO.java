/*
 * Extends the access-point command with the id of one target device. init reads the device-id key
 * after the parent's init has run, and toJson adds the same key to the parent's object, so a round
 * trip keeps the id. Several command types in this package build on this class.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceCommandDTO extends AccessPointCommandDTO {

	private String deviceId;

	public DeviceCommandDTO() {

		super();
	}

	public DeviceCommandDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendCommandType commandType) {

		super(accessPointId, callerId, requestId, commandType);
		this.deviceId = deviceId;
	}

	public String getDeviceId() {

		return this.deviceId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.deviceId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);

		return jsonObject;
	}
}
