/*
 * Adds a device type key, made of a manufacturer code and a type id, to the base firmware update
 * command.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import io.vertx.core.json.JsonObject;

public class OTAUDeviceTypeCommandDTO extends OTAUBaseCommandDTO {

	private DeviceTypeMapKey deviceType;

	public OTAUDeviceTypeCommandDTO() {

		super();
	}

	public OTAUDeviceTypeCommandDTO(final String callerId, final int requestId, final OTAUCommandType commandType, final DeviceTypeMapKey deviceType) {

		super(callerId, requestId, commandType);
		this.deviceType = deviceType;
	}

	public DeviceTypeMapKey getDeviceType() {

		return this.deviceType;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// The manufacturer key is the type id key with ".manufacturer" appended. Each absent
		// number reads as 0, so init always builds a key: a message with only a type id of 16
		// gives manufacturer 0 and type 16.
		this.deviceType = new DeviceTypeMapKey(object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID + ".manufacturer", 0),
				object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, 0));
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		// deviceType stays null after the no-argument constructor until init runs, and a null
		// passed to the full constructor stays null; either way this line throws a
		// NullPointerException.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID + ".manufacturer", this.deviceType.getManufacturerCode());
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, this.deviceType.getDeviceTypeId());

		return jsonObject;
	}
}
