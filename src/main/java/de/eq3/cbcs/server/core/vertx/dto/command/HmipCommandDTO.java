package de.eq3.cbcs.server.core.vertx.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * An adapter command on its way from a transaction task to the writer worker ("rf.out.hmip"). The command object stays
 * in this process: the DTO names its class and carries the handle under which {@link HmipCommandDTOFactory} keeps it.
 */
public class HmipCommandDTO {

	private static final String JSON_ELEMENT_COMMAND_CLASS = "hmip.command.class";

	private static final String JSON_ELEMENT_COMMAND_HANDLE = "hmip.command.handle";

	private final String commandClass;

	private final long commandHandle;

	HmipCommandDTO(final String commandClass, final long commandHandle) {

		this.commandClass = commandClass;
		this.commandHandle = commandHandle;
	}

	public HmipCommandDTO(final JsonObject object) {

		this(object.getString(JSON_ELEMENT_COMMAND_CLASS), object.getLong(JSON_ELEMENT_COMMAND_HANDLE, -1L));
	}

	public String getCommandClass() {

		return this.commandClass;
	}

	long getCommandHandle() {

		return this.commandHandle;
	}

	public JsonObject toJson() {

		return new JsonObject().put(JSON_ELEMENT_COMMAND_CLASS, this.commandClass).put(JSON_ELEMENT_COMMAND_HANDLE, this.commandHandle);
	}
}
