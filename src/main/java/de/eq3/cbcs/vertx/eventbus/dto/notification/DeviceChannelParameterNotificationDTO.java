/*
 * Carries a channel notification that names one parameter, adding that name to the fields of
 * DeviceChannelNotificationDTO. init and toJson run the parent step first and then read or write
 * the name under one shared key, so toJson output reads back through init. An absent name element
 * leaves the name null.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceChannelParameterNotificationDTO extends DeviceChannelNotificationDTO {

	private String parameterName;

	public DeviceChannelParameterNotificationDTO() {

		super();
	}

	public DeviceChannelParameterNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendNotificationType notificationType, final String parameterName) {

		super(accessPointId, deviceId, channelIndex, callerId, requestId, notificationType);
		this.parameterName = parameterName;
	}

	public String getParameterName() {

		return this.parameterName;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.parameterName = object.getString(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_PARAMETER_NAME);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_PARAMETER_NAME, this.parameterName);

		return jsonObject;
	}
}
