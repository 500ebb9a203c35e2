/*
 * Extends the access-point notification with an integer default IP. The value is read and written
 * under the same key "accesspoint.defaultip", so toJson output feeds back into init.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

public class AccessPointDefaultIpNotificationDTO extends AccessPointNotificationDTO {

	private Integer defaultIp;

	public AccessPointDefaultIpNotificationDTO() {

		super();
	}

	public AccessPointDefaultIpNotificationDTO(final String accessPointId, final String callerId, final int requestId,
			final BackendNotificationType notificationType, final Integer defaultIp) {

		super(accessPointId, callerId, requestId, notificationType);
		this.defaultIp = defaultIp;
	}

	public Integer getDefaultIp() {
		return this.defaultIp;
	}

	public void setDefaultIp(final Integer defaultIp) {
		this.defaultIp = defaultIp;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		// super.init runs first so the inherited fields are filled; an absent key yields 0 rather
		// than null.
		this.defaultIp = object.getInteger("accesspoint.defaultip", new Integer(0));
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put("accesspoint.defaultip", this.defaultIp);

		return jsonObject;
	}

}
