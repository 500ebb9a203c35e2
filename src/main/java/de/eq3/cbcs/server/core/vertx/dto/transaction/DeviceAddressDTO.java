/*
 * Immutable pair of an access point id and a device address, converted to and from JSON with a
 * chain of puts that the JSON constructor reads back.
 */
package de.eq3.cbcs.server.core.vertx.dto.transaction;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * A device address at an access point (an empty address for none), for the transaction management verticle.
 */
public class DeviceAddressDTO {

	private final String accessPointId;

	private final byte[] deviceAddress;

	public DeviceAddressDTO(final String accessPointId, final byte[] deviceAddress) {

		this.accessPointId = accessPointId;
		// The array is kept as given, not copied.
		this.deviceAddress = deviceAddress;
	}

	public DeviceAddressDTO(final JsonObject object) {

		// An absent address element becomes an empty array, so getDeviceAddress is never null for
		// an object read from JSON.
		this(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID),
				object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ADDRESS, new byte[0]));
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public byte[] getDeviceAddress() {

		return this.deviceAddress;
	}

	public JsonObject toJson() {

		return new JsonObject().put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId)
				.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ADDRESS, this.deviceAddress);
	}
}
