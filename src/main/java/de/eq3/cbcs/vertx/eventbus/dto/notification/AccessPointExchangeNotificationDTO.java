/*
 * Access-point notification that pairs the current access-point id with the id of a new access
 * point. The new id uses its own key, so both ids sit side by side in one JSON object.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointExchangeNotificationDTO extends AccessPointNotificationDTO {

	private String newAccessPointId;

	public AccessPointExchangeNotificationDTO() {

		super();
	}

	public AccessPointExchangeNotificationDTO(final String accessPointId, final String callerId, final int requestId, final BackendNotificationType notificationType, final String newAccessPointId) {

		super(accessPointId, callerId, requestId, notificationType);
		this.newAccessPointId = newAccessPointId;
	}

	public String getNewAccessPointId() {

		return this.newAccessPointId;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing key leaves newAccessPointId null, and toJson writes null back.
		this.newAccessPointId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_EXCHANGE_ID, this.newAccessPointId);

		return jsonObject;
	}
}
