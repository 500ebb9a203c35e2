/*
 * Access-point notification that carries a list of devices. init turns each element of the
 * device-list JSON array into a DeviceDTO, and toJson turns each DeviceDTO back into a JSON object
 * in the same order.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class AccessPointDevicesNotificationDTO extends AccessPointNotificationDTO {

	private List<DeviceDTO> deviceDTOs;

	public AccessPointDevicesNotificationDTO() {

		super();
	}

	public AccessPointDevicesNotificationDTO(final String accessPointId, final String callerId, final int requestId, final BackendNotificationType notificationType, final List<DeviceDTO> deviceDTOs) {

		super(accessPointId, callerId, requestId, notificationType);
		this.deviceDTOs = deviceDTOs;
	}

	public List<DeviceDTO> getDeviceDTOs() {

		return this.deviceDTOs;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.deviceDTOs = new ArrayList<>();
		// A missing array gives an empty list. Each element must be a JSON object, because the
		// cast throws on any other type.
		for (final Object device : object.getJsonArray(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIST, new JsonArray())) {
			this.deviceDTOs.add(new DeviceDTO((JsonObject) device));
		}
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		final JsonArray devices = new JsonArray();
		// deviceDTOs must not be null here, so an object built by the default constructor needs
		// init or the full constructor first.
		for (final DeviceDTO deviceDTO : this.deviceDTOs) {
			devices.add(deviceDTO.toJson());
		}
		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_LIST, devices);

		return jsonObject;
	}
}
