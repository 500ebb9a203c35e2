/*
 * Adds a channel index to the device notification. DeviceChannelLinksNotificationDTO builds on
 * this class. init and toJson run the parent's version first and then handle the channel key.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import io.vertx.core.json.JsonObject;

public class DeviceChannelNotificationDTO extends DeviceNotificationDTO {

	private int channelIndex;

	public DeviceChannelNotificationDTO() {

		super();
	}

	public DeviceChannelNotificationDTO(final String accessPointId, final String deviceId, final int channelIndex, final String callerId, final int requestId, final BackendNotificationType notificationType) {

		super(accessPointId, deviceId, callerId, requestId, notificationType);
		this.channelIndex = channelIndex;
	}

	public int getChannelIndex() {

		return this.channelIndex;
	}

	/**
	 * Lets a notification that is already built point at another channel before toJson is called.
	 */
	public void setChannelIndex(final int channelIndex) {

		this.channelIndex = channelIndex;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// An absent index reads as 0, so a missing index and channel 0 look alike.
		this.channelIndex = object.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, 0);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_CHANNEL_INDEX, this.channelIndex);

		return jsonObject;
	}
}
