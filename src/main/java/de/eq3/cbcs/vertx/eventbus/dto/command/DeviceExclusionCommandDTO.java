/*
 * Device command that adds a boolean, sendRequest, which travels in JSON next to the inherited
 * access-point and device fields. The flag can come from the constructor, from its setter, or from
 * init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceExclusionCommandDTO extends DeviceCommandDTO {

	private boolean sendRequest;

	public DeviceExclusionCommandDTO() {

		super();
	}

	public DeviceExclusionCommandDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendCommandType commandType, final boolean sendRequest) {

		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.sendRequest = sendRequest;
	}

	public boolean isSendRequest() {

		return this.sendRequest;
	}

	public void setSendRequest(final boolean sendRequest) {

		this.sendRequest = sendRequest;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing flag reads as false, the same value a default-constructed object holds before
		// init.
		this.sendRequest = object.getBoolean(CommonEventBusIdentifier.JSON_ELEMENT_EXCLUSION_SEND_REQUEST, false);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_EXCLUSION_SEND_REQUEST, this.sendRequest);

		return jsonObject;
	}
}
