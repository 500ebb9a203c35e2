/*
 * Access-point notification that reports one carrier-sense reading as a float. The reading is
 * stored in JSON under its own key, after the access-point id and the base notification fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointCarrierSenseNotificationDTO extends AccessPointNotificationDTO {

	/**
	 * Stays 0 after the default constructor until init or the full constructor sets it.
	 */
	private float carrierSenseValue;

	public AccessPointCarrierSenseNotificationDTO() {

		super();
	}

	public AccessPointCarrierSenseNotificationDTO(final String accessPointId, final String callerId, final int requestId, final BackendNotificationType notificationType, final float carrierSenseValue) {

		super(accessPointId, callerId, requestId, notificationType);
		this.carrierSenseValue = carrierSenseValue;
	}

	public float getCarrierSenseValue() {

		return this.carrierSenseValue;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// A missing value reads as 0f, so an absent reading and a measured zero look the same to
		// callers.
		this.carrierSenseValue = object.getFloat(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_CARRIER_SENSE_VALUE, 0f);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_CARRIER_SENSE_VALUE, this.carrierSenseValue);

		return jsonObject;
	}
}
