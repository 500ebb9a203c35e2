/*
 * Carries one firmware loader command type and maps it to and from a Vert.x JsonObject under the
 * subsystem command element. Because toJson writes exactly the form that init reads, a command
 * written by toJson reads back as the same type.
 */
package de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class FirmwareLoaderBaseCommandDTO {

	/**
	 * Stays UNKNOWN until a constructor or init sets another type.
	 */
	private FirmwareLoaderCommandType commandType = FirmwareLoaderCommandType.UNKNOWN;

	public FirmwareLoaderBaseCommandDTO() {

		super();
	}

	public FirmwareLoaderBaseCommandDTO(final FirmwareLoaderCommandType commandType) {

		this.commandType = commandType;
	}

	public FirmwareLoaderCommandType getCommandType() {

		return this.commandType;
	}

	public void init(final JsonObject object) {

		// A missing element gives a null string, and getByName turns null, or a name without a
		// matching constant, into UNKNOWN, so init never leaves the type null.
		this.commandType = FirmwareLoaderCommandType.getByName(object.getString(CommonEventBusIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND));
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_SUBSYSTEM_COMMAND, this.commandType.name());

		return jsonObject;
	}
}
