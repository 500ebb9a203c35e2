/*
 * Root of the command DTOs: holds the command type, caller ID and request ID and maps them to and
 * from a JsonObject. The shown subclasses override init and toJson and call this class first, so
 * this toJson creates the object that they then extend.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class BaseCommandDTO implements ICommandDTO {

	/**
	 * UNKNOWN and -1 mark a DTO that was neither constructed with values nor initialised from
	 * JSON.
	 */
	private BackendCommandType commandType = BackendCommandType.UNKNOWN;

	private String callerId;

	private int requestId = -1;

	public BaseCommandDTO() {

		super();
	}

	public BaseCommandDTO(final String callerId, final int requestId, final BackendCommandType commandType) {

		this.callerId = callerId;
		this.requestId = requestId;
		this.commandType = commandType;
	}

	@Override
	public BackendCommandType getCommandType() {

		return this.commandType;
	}

	@Override
	public String getCallerId() {

		return this.callerId;
	}

	@Override
	public int getRequestId() {

		return this.requestId;
	}

	@Override
	public void init(final JsonObject object) {

		// A missing command key is looked up as an empty string rather than null; a missing
		// request ID reads as -1.
		this.commandType = BackendCommandType.getByValue(object.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_COMMAND, ""));
		this.callerId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID);
		this.requestId = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, -1);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_COMMAND, this.commandType.getValue());
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID, this.callerId);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, this.requestId);

		return jsonObject;
	}
}
