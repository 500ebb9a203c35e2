package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification published on the backend notification queue.
 */
public interface INotificationDTO {

	BackendNotificationType getNotificationType();

	String getCallerId();

	int getRequestId();

	void init(JsonObject object);

	JsonObject toJson();
}
