package de.eq3.cbcs.lib.commdevice;

import java.nio.ByteBuffer;

/**
 * One message received from a communication device: [subsystem][sequence][command][data], without the serial framing.
 */
public class DataFrameReceivedEventArgs {

	private final ByteBuffer frameData;
	private final String accessPointId;

	public DataFrameReceivedEventArgs(ByteBuffer frameData, String accessPointId) {
		this.frameData = frameData;
		this.accessPointId = accessPointId;
	}

	public ByteBuffer getFrameData() {
		return frameData;
	}

	public String getAccessPointId() {
		return accessPointId;
	}
}
