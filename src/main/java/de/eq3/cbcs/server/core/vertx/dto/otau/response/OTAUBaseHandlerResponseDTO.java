/*
 * Holds a handler id and a response code and converts them to and from a JSON object with two
 * elements. The code travels as its enum name: toJson writes name() and init maps it back through
 * getByName, so an absent or unrecognised name becomes UNKNOWN instead of failing. Subclasses
 * extend init and toJson by calling these first.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.response;

import io.vertx.core.json.JsonObject;

/**
 * Report of an update handler to its update subsystem ("firmware.update.handler.response", "firmware.live.update.handler.response").
 */
public class OTAUBaseHandlerResponseDTO {

	private static final String JSON_ELEMENT_HANDLER_ID = "otau.handler.id";

	private static final String JSON_ELEMENT_HANDLER_RESPONSE_CODE = "otau.handler.response.code";

	private String handlerId;

	/**
	 * UNKNOWN until set, so an object built without arguments still has a non-null code for
	 * toJson.
	 */
	private OTAUHandlerResponseCode handlerResponseCode = OTAUHandlerResponseCode.UNKNOWN;

	public OTAUBaseHandlerResponseDTO() {

		super();
	}

	public OTAUBaseHandlerResponseDTO(final String handlerId, final OTAUHandlerResponseCode handlerResponseCode) {

		this.handlerId = handlerId;
		this.handlerResponseCode = handlerResponseCode;
	}

	public String getHandlerId() {

		return this.handlerId;
	}

	public OTAUHandlerResponseCode getHandlerResponseCode() {

		return this.handlerResponseCode;
	}

	public void init(final JsonObject object) {

		this.handlerId = object.getString(JSON_ELEMENT_HANDLER_ID);
		// For example "TASK_STARTED" maps back to TASK_STARTED, while a missing element gives null
		// and then UNKNOWN.
		this.handlerResponseCode = OTAUHandlerResponseCode.getByName(object.getString(JSON_ELEMENT_HANDLER_RESPONSE_CODE));
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(JSON_ELEMENT_HANDLER_ID, this.handlerId);
		// Requires a non-null code, since name() is called on it.
		jsonObject.put(JSON_ELEMENT_HANDLER_RESPONSE_CODE, this.handlerResponseCode.name());

		return jsonObject;
	}
}
