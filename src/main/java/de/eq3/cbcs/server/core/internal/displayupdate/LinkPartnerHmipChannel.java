package de.eq3.cbcs.server.core.internal.displayupdate;

import de.eq3.cbcs.devicemanagement.HMIPChannel;

/**
 * A channel of a link partner of a display, with the channel object that holds its values.
 */
public class LinkPartnerHmipChannel extends DeviceChannelIdentifier {

	private final HMIPChannel channel;

	public LinkPartnerHmipChannel(String deviceId, int channelIndex, HMIPChannel channel) {
		super(deviceId, channelIndex);
		this.channel = channel;
	}

	public HMIPChannel getChannel() {
		return channel;
	}
}
