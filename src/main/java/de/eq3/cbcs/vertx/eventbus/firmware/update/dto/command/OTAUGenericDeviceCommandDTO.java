/*
 * Adds an access point id and a device id to the base firmware update command, addressing one
 * device on one access point. init and toJson chain to the base first and then handle the two ids
 * under the shared access point and device id keys.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUGenericDeviceCommandDTO extends OTAUBaseCommandDTO {

	private String accessPointId;

	private String deviceId;

	public OTAUGenericDeviceCommandDTO() {

		super();
	}

	public OTAUGenericDeviceCommandDTO(final String callerId, final int requestId, final OTAUCommandType commandType, final String accessPointId, final String deviceId) {

		super(callerId, requestId, commandType);
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public String getDeviceId() {

		return this.deviceId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// Both ids read as null when absent, and nothing here checks that they are set.
		this.accessPointId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
		this.deviceId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);

		return jsonObject;
	}
}
