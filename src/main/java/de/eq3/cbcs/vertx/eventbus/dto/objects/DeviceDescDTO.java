/*
 * Holds a device description as four immutable values, read from and written to a JSON object
 * under the literal keys id, type, description and version. Absent strings read as null, and an
 * absent version reads as 0.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import io.vertx.core.json.JsonObject;

/**
 * The description of a device: id, type name, description text and version.
 */
public class DeviceDescDTO {

	private final String id;

	private final String type;

	private final String description;

	private final int version;

	public DeviceDescDTO(final String id, final String type, final String description, final int version) {

		this.id = id;
		this.type = type;
		this.description = description;
		this.version = version;
	}

	public DeviceDescDTO(final JsonObject object) {

		this(object.getString("id"), object.getString("type"), object.getString("description"), object.getInteger("version", 0));
	}

	public JsonObject toJson() {

		return new JsonObject().put("id", this.id).put("type", this.type).put("description", this.description).put("version", this.version);
	}

	@Override
	public String toString() {

		// For type "T", id "7", version 3 and description "d", this gives "T (id 7, version 3):
		// d".
		return String.format("%s (id %s, version %d): %s", this.type, this.id, this.version, this.description);
	}
}
