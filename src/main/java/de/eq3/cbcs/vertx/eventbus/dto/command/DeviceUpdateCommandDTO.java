/*
 * Device command that adds an available firmware version number. The constructor does not take the
 * version, so callers set it through the setter before toJson; otherwise 0 is sent.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceUpdateCommandDTO extends DeviceCommandDTO {

	/**
	 * A plain int that stays 0 until the setter or init assigns it.
	 */
	private int availableFirmwareVersion;

	public DeviceUpdateCommandDTO() {

		super();
	}

	public DeviceUpdateCommandDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendCommandType commandType) {

		super(accessPointId, deviceId, callerId, requestId, commandType);
	}

	public int getAvailableFirmwareVersion() {

		return this.availableFirmwareVersion;
	}

	public void setAvailableFirmwareVersion(final int availableFirmwareVersion) {

		this.availableFirmwareVersion = availableFirmwareVersion;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing key gives 0, so a missing version cannot be told apart from an explicit
		// version 0.
		this.availableFirmwareVersion = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, 0);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, this.availableFirmwareVersion);

		return jsonObject;
	}
}
