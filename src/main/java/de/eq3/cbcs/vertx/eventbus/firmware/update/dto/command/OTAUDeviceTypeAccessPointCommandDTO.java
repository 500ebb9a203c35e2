/*
 * Extends the device type command with an access point id, read and written after the device type
 * and base fields in the same JSON object. An absent element reads as null.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUDeviceTypeAccessPointCommandDTO extends OTAUDeviceTypeCommandDTO {

	private String accessPointId;

	public OTAUDeviceTypeAccessPointCommandDTO() {

		super();
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.accessPointId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);

		return jsonObject;
	}
}
