/*
 * Access point command naming a router access point, read from and written to JSON. It has only
 * the empty constructor, so its command type comes from init and stays UNKNOWN without it.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

public class AccessPointRouterCommandDTO extends AccessPointCommandDTO {

	private String routerAccessPointId;

	public AccessPointRouterCommandDTO() {

		super();
	}

	public String getRouterAccessPointId() {

		return this.routerAccessPointId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.routerAccessPointId = object.getString("accesspoint.router.id");
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put("accesspoint.router.id", this.routerAccessPointId);

		return jsonObject;
	}
}
