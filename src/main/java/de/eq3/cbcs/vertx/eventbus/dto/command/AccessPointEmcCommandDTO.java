/*
 * Access point command of type ACCESSPOINT_EMC_COMMAND that holds a numeric sub-type and a raw
 * byte payload, both passed through JSON under their own keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class AccessPointEmcCommandDTO extends AccessPointCommandDTO {

	private int emcCommandType;

	private byte[] emcCommandData;

	public AccessPointEmcCommandDTO() {

		super();
	}

	public AccessPointEmcCommandDTO(final String accessPointId, final String callerId, final int requestId) {

		super(accessPointId, callerId, requestId, BackendCommandType.ACCESSPOINT_EMC_COMMAND);
	}

	public int getEmcCommandType() {

		return this.emcCommandType;
	}

	public void setEmcCommandType(final int emcCommandType) {

		this.emcCommandType = emcCommandType;
	}

	public byte[] getEmcCommandData() {

		return this.emcCommandData;
	}

	public void setEmcCommandData(final byte[] emcCommandData) {

		this.emcCommandData = emcCommandData;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing type reads as 0, and missing data stays null.
		this.emcCommandType = object.getInteger("accesspoint.emc.command.type", 0);
		// Vert.x stores byte arrays in JSON as Base64 strings, so getBinary decodes what toJson's
		// put wrote.
		this.emcCommandData = object.getBinary("accesspoint.emc.command.data");
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put("accesspoint.emc.command.type", this.emcCommandType);
		jsonObject.put("accesspoint.emc.command.data", this.emcCommandData);

		return jsonObject;
	}
}
