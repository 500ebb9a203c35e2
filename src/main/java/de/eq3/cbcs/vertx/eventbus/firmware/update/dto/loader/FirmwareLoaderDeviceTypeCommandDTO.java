/*
 * Extends the loader command with the device type it targets. The manufacturer code and device
 * type id travel as two integer elements next to the command type, and init and toJson each run
 * the base step first and then handle both fields.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import io.vertx.core.json.JsonObject;

public class FirmwareLoaderDeviceTypeCommandDTO extends FirmwareLoaderBaseCommandDTO {

	private DeviceTypeMapKey deviceType;

	public FirmwareLoaderDeviceTypeCommandDTO() {

		super();
	}

	public FirmwareLoaderDeviceTypeCommandDTO(final FirmwareLoaderCommandType commandType, final DeviceTypeMapKey deviceType) {

		super(commandType);
		this.deviceType = deviceType;
	}

	public DeviceTypeMapKey getDeviceType() {

		return this.deviceType;
	}

	@Override
	public void init(final JsonObject object) {

		// Reading the base first fills the command type from the same object before the device
		// fields are added.
		super.init(object);

		// The manufacturer key is the device type id key with ".manufacturer" appended, a flat key
		// in the same object rather than a nested path. Either missing element reads as 0, so an
		// object without them yields the key (0, 0).
		this.deviceType = new DeviceTypeMapKey(object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID + ".manufacturer", 0),
				object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, 0));
	}

	@Override
	public JsonObject toJson() {

		// Starts from the base JSON so that the command and the device fields end up in one
		// object.
		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID + ".manufacturer", this.deviceType.getManufacturerCode());
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, this.deviceType.getDeviceTypeId());

		return jsonObject;
	}
}
