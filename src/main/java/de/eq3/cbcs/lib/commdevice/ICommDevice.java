package de.eq3.cbcs.lib.commdevice;

/**
 * A device that carries the adapter's messages to a radio module and back.
 */
public interface ICommDevice {

	public void open() throws CommDeviceException;

	public void close() throws CommDeviceException;

	public boolean isOpened();

	/**
	 * Writes one message ([subsystem][sequence][command][data]) in the device's framing.
	 */
	public void write(byte[] message) throws CommDeviceException;

	public void addDataFrameReceivedListener(IDataFrameReceivedListener listener);
}
