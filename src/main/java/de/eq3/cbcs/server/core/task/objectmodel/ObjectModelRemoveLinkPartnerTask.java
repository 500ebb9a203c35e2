/*
 * Removes one link partner from one channel of a device and then calls updateLinkConfigPending on
 * the device. The partner is matched by partner ID and channel index, and a partner that is
 * already absent still counts as success.
 */
package de.eq3.cbcs.server.core.task.objectmodel;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;

/**
 * Removes a link partner from a channel of a device once the device removed the link.
 */
public class ObjectModelRemoveLinkPartnerTask extends ObjectModelTask {

	private final IDevice device;

	private final int channelIndex;

	private final LinkPartner linkPartner;

	public ObjectModelRemoveLinkPartnerTask(IDevice device, int channelIndex, LinkPartner linkPartner) {
		this.device = device;
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
	}

	@Override
	public boolean executeCommand() {
		IChannel channel = device.getChannel(channelIndex);
		if (channel == null) {
			// Returning false makes ObjectModelTask abort the transaction.
			return false;
		}
		LinkPartner existing = channel.getLinkPartner(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
		if (existing != null) {
			channel.getLinkPartners().remove(existing);
		}
		device.updateLinkConfigPending();
		return true;
	}
}
