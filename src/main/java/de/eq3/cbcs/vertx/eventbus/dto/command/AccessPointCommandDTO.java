/*
 * Adds the access point ID to the base command fields. init and toJson each call the superclass
 * first, so subclasses built on this one see all inherited fields before they add their own.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointCommandDTO extends BaseCommandDTO {

	private String accessPointId;

	public AccessPointCommandDTO() {

		super();
	}

	public AccessPointCommandDTO(final String accessPointId, final String callerId, final int requestId, final BackendCommandType commandType) {

		super(callerId, requestId, commandType);
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing ID key leaves the field null.
		this.accessPointId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);

		return jsonObject;
	}
}
