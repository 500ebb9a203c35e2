/*
 * Adds to a virtual device's description and paramset values the list of its channels.
 */
package de.eq3.ccu.virtualdevice.service.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A virtual device with its channels.
 */
public class VirtualDevice extends AbstractVirtualDevice {

	private List<VirtualChannel> channels = new ArrayList<>();

	public List<VirtualChannel> getChannels() {
		return channels;
	}

	/**
	 * Copies the list, so later changes to the caller's list do not reach the device; the getter
	 * returns this copy itself.
	 */
	public void setChannels(List<VirtualChannel> channels) {
		this.channels = new ArrayList<>(channels);
	}
}
