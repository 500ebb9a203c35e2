/*
 * Access point command that blacklists the access point. Besides the inherited fields, it carries
 * a reason string in the JSON under its own key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class AccessPointBlackListCommandDTO extends AccessPointCommandDTO {

	private String reasonParameter;

	public AccessPointBlackListCommandDTO() {

		super();
	}

	public AccessPointBlackListCommandDTO(final String accessPointId, final String callerId, final int requestId) {

		// This constructor fixes the command type to ACCESSPOINT_BLACKLIST_ADD; the no-argument
		// constructor takes the type from JSON in init instead.
		super(accessPointId, callerId, requestId, BackendCommandType.ACCESSPOINT_BLACKLIST_ADD);
	}

	public String getReasonParameter() {

		return this.reasonParameter;
	}

	public void setReasonParameter(final String reasonParameter) {

		this.reasonParameter = reasonParameter;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.reasonParameter = object.getString("accesspoint.blacklist.reason");
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put("accesspoint.blacklist.reason", this.reasonParameter);

		return jsonObject;
	}
}
