package de.eq3.cbcs.lib.commdevice;

/**
 * Receives the messages a communication device reads.
 */
public interface IDataFrameReceivedListener {

	public void frameReceived(Object sender, DataFrameReceivedEventArgs e);
}
