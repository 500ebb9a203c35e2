/*
 * Adds an available firmware version to the access point and device ids of
 * OTAUGenericDeviceCommandDTO, read and written after them in the same JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUForceDeviceUpdateCommandDTO extends OTAUGenericDeviceCommandDTO {

	private int availableFirmwareVersion;

	public OTAUForceDeviceUpdateCommandDTO() {

		super();
	}

	public OTAUForceDeviceUpdateCommandDTO(final String callerId, final int requestId, final OTAUCommandType commandType, final String accessPointId, final String deviceId, final int availableFirmwareVersion) {

		super(callerId, requestId, commandType, accessPointId, deviceId);
		this.availableFirmwareVersion = availableFirmwareVersion;
	}

	public int getAvailableFirmwareVersion() {

		return this.availableFirmwareVersion;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent version reads as 0, the same value a fresh object holds before init, so a
		// message without a version cannot be told from one carrying version 0.
		this.availableFirmwareVersion = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, 0);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, this.availableFirmwareVersion);

		return jsonObject;
	}
}
