/*
 * Access-point notification that says whether a firmware update is available and gives a pack
 * version string. It has no field constructor and no setters, so both values come only from init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointFirmwareInformationNotificationDTO extends AccessPointNotificationDTO {

	private boolean updateAvailable;

	private String packVersion;

	public AccessPointFirmwareInformationNotificationDTO() {

		super();
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// Absent keys give false and null, and toJson writes both back, the null included.
		this.updateAvailable = object.getBoolean(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_UPDATE_AVAILABLE, false);
		this.packVersion = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_PACK_VERSION);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_UPDATE_AVAILABLE, this.updateAvailable);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_PACK_VERSION, this.packVersion);

		return jsonObject;
	}
}
