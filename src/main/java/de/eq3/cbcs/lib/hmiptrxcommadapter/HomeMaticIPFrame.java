/*
 * Copies a received radio frame out of a ByteBuffer and keeps an RSSI value that is set separately
 * and defaults to 0.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.communicationadapter.IHomeMaticFrame;

import java.nio.ByteBuffer;

/**
 * A HomeMatic IP radio frame received by the TRX.
 */
public class HomeMaticIPFrame implements IHomeMaticFrame {

	private final byte[] frameData;
	private byte rssi;

	public HomeMaticIPFrame(ByteBuffer frameData) {
		// Takes only the bytes between position and limit; position 2 and limit 10 give 8 bytes.
		this.frameData = new byte[frameData.remaining()];
		// duplicate() leaves the caller's buffer position where it was.
		frameData.duplicate().get(this.frameData);
	}

	@Override
	public byte[] getFrameData() {
		// Returns the internal array itself, so a change to it changes the frame.
		return frameData;
	}

	@Override
	public byte getRssi() {
		return rssi;
	}

	public void setRssi(byte rssi) {
		this.rssi = rssi;
	}
}
