/*
 * Reports a device asking to be included, carrying its type and description objects next to the
 * device fields from DeviceNotificationDTO. init builds both nested objects from sub-objects of
 * the message, and toJson writes their JSON forms back under the same keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;
import io.vertx.core.json.JsonObject;

public class DeviceInclusionRequestedNotificationDTO extends DeviceNotificationDTO {

	private DeviceTypeDTO typeDTO;

	private DeviceDescDTO descDTO;

	public DeviceInclusionRequestedNotificationDTO() {

		super();
	}

	public DeviceTypeDTO getTypeDTO() {

		return this.typeDTO;
	}

	public DeviceDescDTO getDescDTO() {

		return this.descDTO;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent element becomes an empty object. The result is a DeviceTypeDTO or
		// DeviceDescDTO with zero numbers, false flags and null strings, instead of null.
		this.typeDTO = new DeviceTypeDTO(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, new JsonObject()));
		this.descDTO = new DeviceDescDTO(object.getJsonObject(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, new JsonObject()));
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		// Both DTOs are set only by init, so toJson on an object built with the constructor and
		// never initialised throws a NullPointerException.
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_TYPE, this.typeDTO.toJson());
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_DESCR, this.descDTO.toJson());

		return jsonObject;
	}
}
