/*
 * Handler report that one device was aborted: the full constructor fixes the code to
 * DEVICE_ABORTED and adds a device id, written under the shared device id key after the base
 * elements.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.response;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUDeviceAbortedHandlerResponse extends OTAUBaseHandlerResponseDTO {

	private String deviceID;

	public OTAUDeviceAbortedHandlerResponse() {

		super();
	}

	public OTAUDeviceAbortedHandlerResponse(final String handlerId, final String deviceID) {

		super(handlerId, OTAUHandlerResponseCode.DEVICE_ABORTED);
		this.deviceID = deviceID;
	}

	public String getDeviceID() {

		return this.deviceID;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// getString yields null when the device element is absent.
		this.deviceID = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, this.deviceID);

		return jsonObject;
	}
}
