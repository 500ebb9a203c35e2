/*
 * Reports whether a device has a configuration pending, as one flag that only init sets and that
 * the constructor leaves false. The flag is read and written under the same literal key, and an
 * absent key reads as false.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

public class DeviceConfigurationPendingNotificationDTO extends DeviceNotificationDTO {

	private boolean configurationPending;

	public DeviceConfigurationPendingNotificationDTO() {

		super();
	}

	public boolean getConfigurationPending() {

		return this.configurationPending;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.configurationPending = object.getBoolean("device.configuration.pending", false);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put("device.configuration.pending", this.configurationPending);

		return jsonObject;
	}
}
