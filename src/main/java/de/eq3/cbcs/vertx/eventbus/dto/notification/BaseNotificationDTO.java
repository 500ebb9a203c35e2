/*
 * Root of the notification DTOs. It holds the notification type, caller id and request id, reads
 * them in init and writes them in toJson. Subclasses extend toJson by calling up first and then
 * adding their own keys. toString encodes the result of toJson, so through overriding it prints
 * the full subclass JSON.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class BaseNotificationDTO implements INotificationDTO {

	/**
	 * Starts as UNKNOWN, and requestId starts as -1; init uses the same values as its fallbacks
	 * when the keys are absent.
	 */
	private BackendNotificationType notificationType = BackendNotificationType.UNKNOWN;

	private String callerId;

	private int requestId = -1;

	public BaseNotificationDTO() {

		super();
	}

	public BaseNotificationDTO(final String callerId, final int requestId, final BackendNotificationType notificationType) {

		this.callerId = callerId;
		this.requestId = requestId;
		this.notificationType = notificationType;
	}

	@Override
	public BackendNotificationType getNotificationType() {

		return this.notificationType;
	}

	@Override
	public String getCallerId() {

		return this.callerId;
	}

	@Override
	public int getRequestId() {

		return this.requestId;
	}

	public void setNotificationType(final BackendNotificationType notificationType) {

		this.notificationType = notificationType;
	}

	@Override
	public void init(final JsonObject object) {

		// The type is stored in JSON as its integer value and mapped back through getByValue.
		this.notificationType = BackendNotificationType
				.getByValue(object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_NOTIFICATION_TYPE, BackendNotificationType.UNKNOWN.getValue()));
		this.callerId = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID);
		this.requestId = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, -1);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		// notificationType must be non-null here, because getValue is called on it.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_NOTIFICATION_TYPE, this.notificationType.getValue());
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_CALLER_ID, this.callerId);
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, this.requestId);

		return jsonObject;
	}

	@Override
	public String toString() {

		return toJson().encode();
	}
}
