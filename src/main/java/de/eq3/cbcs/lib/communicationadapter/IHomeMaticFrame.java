package de.eq3.cbcs.lib.communicationadapter;

/**
 * A radio frame received by a communication adapter.
 */
public interface IHomeMaticFrame {

	/**
	 * @return the raw frame bytes as received over the air
	 */
	public byte[] getFrameData();

	/**
	 * @return the RSSI the frame was received with (as positive byte, the real value is negative)
	 */
	public byte getRssi();
}
