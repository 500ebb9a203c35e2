package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command sent on the backend command queue.
 */
public interface ICommandDTO {

	BackendCommandType getCommandType();

	String getCallerId();

	int getRequestId();

	void init(JsonObject object);

	JsonObject toJson();
}
