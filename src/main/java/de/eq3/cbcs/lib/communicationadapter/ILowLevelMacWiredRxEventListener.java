/*
 * Wired counterpart of the low level MAC receive callback, with no RSSI or timestamp.
 */
package de.eq3.cbcs.lib.communicationadapter;

import java.util.EnumSet;

public interface ILowLevelMacWiredRxEventListener {

	public void lowLevelMacWiredRxEventReceived(Object sender, EnumSet<LowLevelMacWiredOption> options, byte[] data);
}
