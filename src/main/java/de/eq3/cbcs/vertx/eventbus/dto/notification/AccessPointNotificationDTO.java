/*
 * Adds an access-point id to the base notification. The access-point notifications in this package
 * extend it, calling its init and toJson before adding their own keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointNotificationDTO extends BaseNotificationDTO {

	private String accessPointId;

	public AccessPointNotificationDTO() {

		super();
	}

	public AccessPointNotificationDTO(final String accessPointId, final String callerId, final int requestId, final BackendNotificationType notificationType) {

		super(callerId, requestId, notificationType);
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public void setAccessPointId(final String accessPointId) {

		this.accessPointId = accessPointId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent key gives a null id, which toJson writes back as JSON null.
		this.accessPointId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);

		return jsonObject;
	}
}
