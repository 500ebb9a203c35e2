/*
 * Holds one notification type and maps it to and from a single JSON key, writing the type as its
 * enum name.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUBaseNotificationDTO {

	/**
	 * UNKNOWN until a constructor or init sets it; what init yields for an unknown name depends on
	 * OTAUNotificationType.getByName.
	 */
	private OTAUNotificationType notificationType = OTAUNotificationType.UNKNOWN;

	public OTAUBaseNotificationDTO() {

		super();
	}

	public OTAUBaseNotificationDTO(final OTAUNotificationType notificationType) {

		this.notificationType = notificationType;
	}

	public OTAUNotificationType getNotificationType() {

		return this.notificationType;
	}

	public void init(final JsonObject object) {

		this.notificationType = OTAUNotificationType.getByName(object.getString(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION));
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION, this.notificationType.name());

		return jsonObject;
	}
}
