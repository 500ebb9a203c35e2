/*
 * Base of the live update subsystem's commands: it carries the caller ID, the request ID to answer
 * and the command type, and converts them to and from JSON.
 */
package de.eq3.cbcs.server.core.vertx.dto.live_otau.command;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class LiveOTAUBaseCommandDTO {

	private String callerId;

	/**
	 * -1 marks a missing request ID, both as the initial value and as init's default.
	 */
	private int requestId = -1;

	private LiveOTAUCommandType commandType = LiveOTAUCommandType.UNKNOWN;

	public LiveOTAUBaseCommandDTO() {

		super();
	}

	public LiveOTAUBaseCommandDTO(final String callerId, final int requestId, final LiveOTAUCommandType commandType) {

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

	public LiveOTAUCommandType getCommandType() {

		return this.commandType;
	}

	public void init(final JsonObject object) {

		this.callerId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_CALLER_ID);
		this.requestId = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, -1);
		// A missing or unrecognised command name becomes UNKNOWN through getByName, so this line
		// never sets commandType to null.
		this.commandType = LiveOTAUCommandType.getByName(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND));
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_CALLER_ID, this.callerId);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, this.requestId);
		// Writes the constant's name, which is the form getByName reads back.
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND, this.commandType.name());

		return jsonObject;
	}
}
