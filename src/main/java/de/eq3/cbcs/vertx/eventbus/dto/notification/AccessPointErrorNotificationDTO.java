/*
 * Access-point notification that names an error type as a string, added to the JSON after the
 * inherited fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointErrorNotificationDTO extends AccessPointNotificationDTO {

	private String errorType;

	public AccessPointErrorNotificationDTO() {

		super();
	}

	/**
	 * Here the error type is the second argument, before callerId, whereas the extra argument of
	 * the sibling notification constructors comes last.
	 */
	public AccessPointErrorNotificationDTO(final String accessPointId, final String errorType, final String callerId, final int requestId, final BackendNotificationType notificationType) {

		super(accessPointId, callerId, requestId, notificationType);
		this.errorType = errorType;
	}

	public String getErrorType() {

		return this.errorType;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent key leaves errorType null, and toJson writes that null back under the same
		// key.
		this.errorType = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ERROR_TYPE);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ERROR_TYPE, this.errorType);

		return jsonObject;
	}
}
