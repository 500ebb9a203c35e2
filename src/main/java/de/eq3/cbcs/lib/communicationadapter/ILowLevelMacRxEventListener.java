/*
 * Callback for low level MAC receptions: the option set, RSSI, timestamp and payload bytes.
 */
package de.eq3.cbcs.lib.communicationadapter;

import java.util.EnumSet;

public interface ILowLevelMacRxEventListener {

	public void lowLevelMacRxEventReceived(Object sender, EnumSet<LowLevelMacOption> options, byte rssi, int timestamp,
			byte[] data);
}
