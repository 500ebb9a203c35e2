/*
 * Access-point notification that reports a duty-cycle reading as a float, kept in JSON under its
 * own key next to the access-point id and the base notification fields. The reading has no setter;
 * only the constructor or init sets it.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointDutyCycleNotificationDTO extends AccessPointNotificationDTO {

	private float dutyCycleValue;

	public AccessPointDutyCycleNotificationDTO() {

		super();
	}

	public AccessPointDutyCycleNotificationDTO(final String accessPointId, final String callerId, final int requestId, final BackendNotificationType notificationType, final float dutyCycleValue) {

		super(accessPointId, callerId, requestId, notificationType);
		this.dutyCycleValue = dutyCycleValue;
	}

	public float getDutyCycleValue() {

		return this.dutyCycleValue;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing key reads as 0f, the same value the field holds after the default constructor.
		this.dutyCycleValue = object.getFloat(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_DUTY_CYCLE_VALUE, 0f);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_DUTY_CYCLE_VALUE, this.dutyCycleValue);

		return jsonObject;
	}
}
