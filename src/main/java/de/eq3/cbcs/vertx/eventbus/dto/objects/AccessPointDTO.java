/*
 * Holds one access point's id, inclusion mode and LAN router state as immutable values, built
 * directly or from a JSON object. The JSON constructor and toJson use the same three keys, so
 * toJson output fed back to the JSON constructor gives the same values.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

/**
 * An access point in a list of access points.
 */
public class AccessPointDTO {

	/**
	 * This key is defined in this class rather than in CommonEventBusIdentifier, so any other code
	 * reading the element must use the same literal.
	 */
	private static final String JSON_ELEMENT_LAN_ROUTER_STATE = "accesspoint.lanrouter.state";

	private final String accessPointId;

	private final String inclusionMode;

	private final String lanRouterState;

	public AccessPointDTO(final String accessPointId, final String inclusionMode, final String lanRouterState) {

		this.accessPointId = accessPointId;
		this.inclusionMode = inclusionMode;
		this.lanRouterState = lanRouterState;
	}

	public AccessPointDTO(final JsonObject object) {

		// Each absent element becomes null, and no value is checked.
		this(object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID),
				object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE), object.getString(JSON_ELEMENT_LAN_ROUTER_STATE));
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public String getInclusionMode() {

		return this.inclusionMode;
	}

	public String getLanRouterState() {

		return this.lanRouterState;
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_INCLUSIONMODE, this.inclusionMode);
		jsonObject.put(JSON_ELEMENT_LAN_ROUTER_STATE, this.lanRouterState);

		return jsonObject;
	}
}
