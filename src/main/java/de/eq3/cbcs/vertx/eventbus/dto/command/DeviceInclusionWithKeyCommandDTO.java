/*
 * Device command that carries a device key as raw bytes alongside the inherited access-point and
 * device fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceInclusionWithKeyCommandDTO extends DeviceCommandDTO {

	private byte[] deviceKey;

	public DeviceInclusionWithKeyCommandDTO() {

		super();
	}

	public DeviceInclusionWithKeyCommandDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendCommandType commandType, final byte[] deviceKey) {

		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.deviceKey = deviceKey;
	}

	public byte[] getDeviceKey() {

		// Returns the stored array itself, so changes made by the caller alter this command.
		return this.deviceKey;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// Vert.x keeps binary values as Base64 text in JSON, and getBinary decodes that text. An
		// absent key leaves the key field null.
		this.deviceKey = object.getBinary(CommonEventBusIdentifier.JSON_ELEMENT_INCLUSION_JD_KEY);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_INCLUSION_JD_KEY, this.deviceKey);

		return jsonObject;
	}
}
