/*
 * Holds a device type as five immutable values and maps them to and from a flat JSON object. The
 * JSON constructor defaults absent numbers to 0 and the flag to false, while absent strings stay
 * null.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import io.vertx.core.json.JsonObject;

/**
 * The type of a device: label, type id, manufacturer code, whether it can be updated, and the type name of its description.
 */
public class DeviceTypeDTO {

	private final String label;

	private final int id;

	private final int manufacturerCode;

	private final boolean updatable;

	private final String type;

	public DeviceTypeDTO(final String label, final int id, final int manufacturerCode, final boolean updatable, final String type) {

		this.label = label;
		this.id = id;
		this.manufacturerCode = manufacturerCode;
		this.updatable = updatable;
		this.type = type;
	}

	public DeviceTypeDTO(final JsonObject object) {

		// The manufacturer code is read from and written to the key "manufacturer" rather than a
		// key named after the field, so both directions must change together.
		this(object.getString("label"), object.getInteger("id", 0), object.getInteger("manufacturer", 0), object.getBoolean("updatable", false),
				object.getString("type"));
	}

	public JsonObject toJson() {

		return new JsonObject().put("label", this.label).put("id", this.id).put("manufacturer", this.manufacturerCode)
				.put("updatable", this.updatable).put("type", this.type);
	}

	@Override
	public String toString() {

		return "DeviceTypeDTO [label=" + label + ", id=" + id + ", manufacturerCode=" + manufacturerCode + ", updatable="
				+ updatable + ", type=" + type + "]";
	}
}
