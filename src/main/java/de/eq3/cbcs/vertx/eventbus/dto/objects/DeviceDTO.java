/*
 * Holds an immutable snapshot of one device: its id, nested type and description objects,
 * installed and available firmware versions, and inclusion and update states. The JSON constructor
 * reads each element with a default and passes the results to the full constructor. toJson writes
 * the same keys back, nesting type and description as sub-objects, so reading its output yields
 * the same values.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * A device in a list of devices of an access point.
 */
public class DeviceDTO {

	private final String deviceId;

	private final DeviceTypeDTO typeDTO;

	private final DeviceDescDTO descDTO;

	/**
	 * An absent version element reads as 0, so an absent version and a version of 0 look the same.
	 */
	private final int firmwareVersion;

	private final int availableFirmwareVersion;

	private final String inclusionState;

	private final String updateState;

	private final String liveUpdateState;

	private final String liveServerUpdateState;

	public DeviceDTO(final String deviceId, final DeviceTypeDTO typeDTO, final DeviceDescDTO descDTO, final int firmwareVersion,
			final int availableFirmwareVersion, final String inclusionState, final String updateState, final String liveUpdateState,
			final String liveServerUpdateState) {

		this.deviceId = deviceId;
		this.typeDTO = typeDTO;
		this.descDTO = descDTO;
		this.firmwareVersion = firmwareVersion;
		this.availableFirmwareVersion = availableFirmwareVersion;
		this.inclusionState = inclusionState;
		this.updateState = updateState;
		this.liveUpdateState = liveUpdateState;
		this.liveServerUpdateState = liveServerUpdateState;
	}

	public DeviceDTO(final JsonObject object) {

		// Absent nested elements become empty objects, so typeDTO and descDTO are never null on
		// this path. Absent strings fall back to null.
		this(object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID),
				new DeviceTypeDTO(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, new JsonObject())),
				new DeviceDescDTO(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, new JsonObject())),
				object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_VERSION, 0),
				object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, 0),
				object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_INCLUSIONSTATE),
				object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_UPDATESTATE),
				object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVEUPDATESTATE),
				object.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVE_SERVER_UPDATE_STATE));
	}

	public String getDeviceId() {

		return this.deviceId;
	}

	public DeviceTypeDTO getTypeDTO() {

		return this.typeDTO;
	}

	public DeviceDescDTO getDescDTO() {

		return this.descDTO;
	}

	public int getFirmwareVersion() {

		return this.firmwareVersion;
	}

	public int getAvailableFirmwareVersion() {

		return this.availableFirmwareVersion;
	}

	public String getInclusionState() {

		return this.inclusionState;
	}

	public String getUpdateState() {

		return this.updateState;
	}

	public String getLiveUpdateState() {

		return this.liveUpdateState;
	}

	public String getLiveServerUpdateState() {

		return this.liveServerUpdateState;
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
		// The full constructor does not check its arguments, so a null type or description passed
		// there makes this call throw a NullPointerException.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, this.typeDTO.toJson());
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, this.descDTO.toJson());
		// Both versions are written even when 0, and null strings are still put, so toJson always
		// emits all nine keys, some possibly with null values.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_VERSION, this.firmwareVersion);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_AVAILABLE_VERSION, this.availableFirmwareVersion);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_INCLUSIONSTATE, this.inclusionState);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_UPDATESTATE, this.updateState);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVEUPDATESTATE, this.liveUpdateState);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIVE_SERVER_UPDATE_STATE, this.liveServerUpdateState);

		return jsonObject;
	}
}
