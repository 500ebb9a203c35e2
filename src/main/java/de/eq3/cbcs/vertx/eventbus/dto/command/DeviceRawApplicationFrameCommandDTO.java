/*
 * Device command that carries an application frame as an opaque byte array, moved between the
 * object and JSON without being parsed.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceRawApplicationFrameCommandDTO extends DeviceCommandDTO {

	private byte[] applicationFramePayloadRaw;

	public DeviceRawApplicationFrameCommandDTO() {

		super();
	}

	public DeviceRawApplicationFrameCommandDTO(final String accessPointId, final String deviceId, final String callerId, final int requestId, final BackendCommandType commandType, final byte[] applicationFramePayloadRaw) {

		super(accessPointId, deviceId, callerId, requestId, commandType);
		this.applicationFramePayloadRaw = applicationFramePayloadRaw;
	}

	public byte[] getApplicationFramePayloadRaw() {

		// Hands out the field's own array, not a copy.
		return this.applicationFramePayloadRaw;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// getBinary decodes the Base64 text that Vert.x writes for byte arrays. An absent key
		// yields null, and toJson then writes that null back under the same key.
		this.applicationFramePayloadRaw = object.getBinary(CommonEventBusIdentifier.JSON_ELEMENT_APPLICATION_FRAME_RAW_PAYLOAD);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_APPLICATION_FRAME_RAW_PAYLOAD, this.applicationFramePayloadRaw);

		return jsonObject;
	}
}
