/*
 * Access-point notification that carries a key-press type as a single byte, read from and written
 * to one JSON integer key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class AccessPointKeyPressNotificationDTO extends AccessPointNotificationDTO {

	/**
	 * A signed byte, so it holds values from -128 to 127.
	 */
	private byte keyPressType;

	public AccessPointKeyPressNotificationDTO() {

		super();
	}

	public AccessPointKeyPressNotificationDTO(final String accessPointId, final String callerId, final int requestId, final BackendNotificationType notificationType, final byte keyPressType) {

		super(accessPointId, callerId, requestId, notificationType);
		this.keyPressType = keyPressType;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// The JSON integer is narrowed to its low 8 bits, so 255 becomes -1. A missing key gives
		// 0.
		this.keyPressType = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_KEYPRESS_TYPE, 0).byteValue();
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_KEYPRESS_TYPE, this.keyPressType);

		return jsonObject;
	}
}
