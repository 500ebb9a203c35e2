/*
 * Extends the device event with a caller id, a request id and raw frame bytes, for notifications
 * that carry a device frame. Reading and writing chain through the device event and its superclass
 * before handling these three elements, so every layer's elements end up in one JSON object.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import io.vertx.core.json.JsonObject;

public class OTAUGenericDeviceFrameDTO extends OTAUDeviceEventDTO {

	private String callerId;

	/**
	 * Set to -1 by init when the request id element is absent; a constructor caller may pass any
	 * int, including -1.
	 */
	private int requestId;

	private byte[] frameData;

	public OTAUGenericDeviceFrameDTO() {

		super();
	}

	public OTAUGenericDeviceFrameDTO(final OTAUNotificationType notificationType, final String accessPointId, final String deviceId, final String callerId, final int requestId, final byte[] frameData) {

		super(notificationType, accessPointId, deviceId);
		this.callerId = callerId;
		this.requestId = requestId;
		// The array is stored as given, not copied, so later changes by the caller show through
		// getFrameData.
		this.frameData = frameData;
	}

	public String getCallerId() {

		return this.callerId;
	}

	public int getRequestId() {

		return this.requestId;
	}

	public byte[] getFrameData() {

		return this.frameData;
	}

	@Override
	public void init(final JsonObject object) {

		super.init(object);

		this.callerId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_CALLER_ID);
		this.requestId = object.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, -1);
		// getBinary returns null for a missing element, so a message without frame data leaves
		// frameData null.
		this.frameData = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA);
	}

	@Override
	public JsonObject toJson() {

		final JsonObject jsonObject = super.toJson();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_CALLER_ID, this.callerId);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_HMIP_REQUEST_ID, this.requestId);
		// The byte array written here is what getBinary in init reads back.
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA, this.frameData);

		return jsonObject;
	}
}
