/*
 * Callback that is handed each protocol frame event together with the object that sent it.
 */
package de.eq3.cbcs.lib.communicationadapter;

public interface IProtocolFrameReceivedEventListener {

	public void frameReceived(Object sender, ProtocolFrameReceivedEventArgs e);
}
