/*
 * Command that names a device type by a numeric id, kept in JSON under its own key on top of the
 * base command fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceTypeCommandDTO extends BaseCommandDTO {

	private int deviceTypeId;

	public DeviceTypeCommandDTO() {

		super();
	}

	public int getDeviceTypeId() {

		return this.deviceTypeId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent key reads as 0. The id has no setter, so only init sets it.
		this.deviceTypeId = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, 0);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE_ID, this.deviceTypeId);

		return jsonObject;
	}
}
