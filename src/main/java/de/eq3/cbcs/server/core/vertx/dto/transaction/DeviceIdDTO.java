/*
 * Immutable pair of an access point id and a device id; the JSON constructor reads exactly the two
 * elements that toJson writes, and either is null when absent.
 */
package de.eq3.cbcs.server.core.vertx.dto.transaction;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * A device of an access point, for the transaction management verticle.
 */
public class DeviceIdDTO {

	private final String accessPointId;

	private final String deviceId;

	public DeviceIdDTO(final String accessPointId, final String deviceId) {

		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
	}

	public DeviceIdDTO(final JsonObject object) {

		this(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID), object.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID));
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public String getDeviceId() {

		return this.deviceId;
	}

	public JsonObject toJson() {

		return new JsonObject().put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId)
				.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceId);
	}
}
