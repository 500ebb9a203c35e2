/*
 * Moves one received frame between workers as JSON: init fills the fields from a JsonObject, and
 * toJson writes the same five keys back. The frame bytes travel as a Base64 string.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

/**
 * A frame received from an access point (radio or backbone), put on "rf.in.hmip".
 */
public class IncomingFrameDTO {

	private static final String JSON_ELEMENT_FRAME_BACKBONE = "frame.backbone";

	private static final String JSON_ELEMENT_FRAME_RSSI = "frame.rssi";

	private String accessPointId;

	private byte[] frameData;

	private long timeStamp;

	private boolean backbone;

	/**
	 * Starts at 0, so a frame built by the constructor, which takes no RSSI, still reports 0;
	 * setRssi can change it later.
	 */
	private Integer rssi = 0;

	public IncomingFrameDTO() {

		super();
	}

	public IncomingFrameDTO(final String accessPointId, final byte[] frameData, final long timeStamp, final boolean backbone) {

		this.accessPointId = accessPointId;
		this.frameData = frameData;
		this.timeStamp = timeStamp;
		this.backbone = backbone;
	}

	public String getAccessPointId() {

		return this.accessPointId;
	}

	public byte[] getFrameData() {

		return this.frameData;
	}

	public long getTimeStamp() {

		return this.timeStamp;
	}

	public boolean isBackbone() {

		return this.backbone;
	}

	/**
	 * @return the received signal strength as the adapter delivers it (positive), 0 if the frame did not come with one
	 */
	public Integer getRssi() {

		return this.rssi;
	}

	/**
	 * Accepts null as well, in which case toJson writes a null entry.
	 */
	public void setRssi(final Integer rssi) {

		this.rssi = rssi;
	}

	public void init(final JsonObject object) {

		this.accessPointId = object.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
		this.frameData = object.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA);
		// A missing timestamp reads as 0, and a missing backbone flag as false, that is, a radio
		// frame.
		this.timeStamp = object.getLong(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_TIMESTAMP, 0L);
		this.backbone = object.getBoolean(JSON_ELEMENT_FRAME_BACKBONE, false);
		// A missing RSSI reads as 0, the same as the field's initial value.
		this.rssi = object.getInteger(JSON_ELEMENT_FRAME_RSSI, 0);
	}

	public JsonObject toJson() {

		final JsonObject jsonObject = new JsonObject();

		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, this.accessPointId);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA, this.frameData);
		jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_TIMESTAMP, this.timeStamp);
		jsonObject.put(JSON_ELEMENT_FRAME_BACKBONE, this.backbone);
		jsonObject.put(JSON_ELEMENT_FRAME_RSSI, this.rssi);

		return jsonObject;
	}
}
