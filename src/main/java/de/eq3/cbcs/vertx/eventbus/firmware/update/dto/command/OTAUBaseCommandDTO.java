/*
 * Base of the firmware update commands: holds the caller id, request id and command type, and
 * reads and writes them as JSON. Subclasses call init and toJson here first and add their own
 * elements to the same object.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUBaseCommandDTO {

	private String callerId;

	/**
	 * -1 is both the field default and the value init uses when the request id element is absent.
	 */
	private int requestId = -1;

	private OTAUCommandType commandType = OTAUCommandType.UNKNOWN;

	public OTAUBaseCommandDTO() {

		super();
	}

	public OTAUBaseCommandDTO(final String callerId, final int requestId, final OTAUCommandType commandType) {

		this.callerId = callerId;
		this.requestId = requestId;
		this.commandType = commandType;
	}

	public String getCallerId() {

		return this.callerId;
	}

	public int getRequestId() {

		return this.requestId;
	}

	public OTAUCommandType getCommandType() {

		return this.commandType;
	}

	public void init(final JsonObject object) {

		this.callerId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID);
		this.requestId = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, -1);
		// OTAUCommandType.getByName maps a null or unknown name to UNKNOWN, so init never leaves
		// the type null.
		this.commandType = OTAUCommandType.getByName(object.getString(CommonEventBusIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND));
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID, this.callerId);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, this.requestId);
		// Writes the enum name, which getByName maps back to the same constant on the next init.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND, this.commandType.name());

		return jsonObject;
	}
}
