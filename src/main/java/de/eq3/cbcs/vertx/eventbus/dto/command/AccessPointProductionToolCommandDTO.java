/*
 * Access point command of type ACCESSPOINT_PRODUCTION_TOOL_COMMAND that carries a numeric sub-type
 * and a raw payload. init reads and toJson writes them under two keys, after the inherited access
 * point and base fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class AccessPointProductionToolCommandDTO extends AccessPointCommandDTO {

	private int productionToolCommandType;

	private byte[] productionToolCommandData;

	public AccessPointProductionToolCommandDTO() {

		super();
	}

	public AccessPointProductionToolCommandDTO(final String accessPointId, final String callerId, final int requestId) {

		// Only this constructor sets the command type; a DTO built empty gets its type from init.
		super(accessPointId, callerId, requestId, BackendCommandType.ACCESSPOINT_PRODUCTION_TOOL_COMMAND);
	}

	public int getProductionToolCommandType() {

		return this.productionToolCommandType;
	}

	public void setProductionToolCommandType(final int productionToolCommandType) {

		this.productionToolCommandType = productionToolCommandType;
	}

	public byte[] getProductionToolCommandData() {

		return this.productionToolCommandData;
	}

	public void setProductionToolCommandData(final byte[] productionToolCommandData) {

		this.productionToolCommandData = productionToolCommandData;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// The type defaults to 0 when absent. The data becomes null when absent and is otherwise
		// decoded from the Base64 string that toJson produced.
		this.productionToolCommandType = object.getInteger("accesspoint.production.tool.command.type", 0);
		this.productionToolCommandData = object.getBinary("accesspoint.production.tool.command.data");
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put("accesspoint.production.tool.command.type", this.productionToolCommandType);
		jsonObject.put("accesspoint.production.tool.command.data", this.productionToolCommandData);

		return jsonObject;
	}
}
