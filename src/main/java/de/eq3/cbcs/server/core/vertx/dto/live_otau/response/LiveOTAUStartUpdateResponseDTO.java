/*
 * Carries the start update result code and the request ID it answers. init and toJson map them to
 * two JSON keys, with the code written as its enum name.
 */
package de.eq3.cbcs.server.core.vertx.dto.live_otau.response;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * Answer of the live update subsystem to a start update command, sent to "firmware.live.update.subsystem.start.command.response".
 */
public class LiveOTAUStartUpdateResponseDTO {

	/**
	 * UNKNOWN until set. init also yields UNKNOWN for a missing or unrecognised name, because
	 * StartUpdateResponseCode.getByName returns it then.
	 */
	private StartUpdateResponseCode responseCode = StartUpdateResponseCode.UNKNOWN;

	/**
	 * -1 stands for no request ID, which is also what init reads when the JSON lacks the key.
	 */
	private int requestId = -1;

	public LiveOTAUStartUpdateResponseDTO() {

		super();
	}

	public LiveOTAUStartUpdateResponseDTO(final StartUpdateResponseCode responseCode, final int requestId) {

		this.responseCode = responseCode;
		this.requestId = requestId;
	}

	public StartUpdateResponseCode getResponseCode() {

		return this.responseCode;
	}

	public int getRequestId() {

		return this.requestId;
	}

	public void init(final JsonObject object) {

		this.responseCode = StartUpdateResponseCode
				.getByName(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE));
		this.requestId = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, -1);
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE, this.responseCode.name());
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, this.requestId);

		return jsonObject;
	}
}
