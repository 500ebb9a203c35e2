/*
 * Command that names a device description by a numeric id, kept in JSON under its own key on top
 * of the base command fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceDescriptionCommandDTO extends BaseCommandDTO {

	private int deviceDescriptionId;

	public DeviceDescriptionCommandDTO() {

		super();
	}

	public int getDeviceDescriptionId() {

		return this.deviceDescriptionId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent key gives 0. The id has no setter and no full constructor, so init is the only
		// way to set it.
		this.deviceDescriptionId = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID, 0);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCRIPTION_ID, this.deviceDescriptionId);

		return jsonObject;
	}
}
