/*
 * Value key for map lookups of pending configuration requests, built from the device id, the
 * channel index, the link partner address and the link partner channel. equals and hashCode use
 * the same four fields, so two keys built from equal parts find the same entry. Whether two
 * addresses count as equal depends on LinkPartnerAddress's own equals.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;

import java.util.Objects;

/**
 * Key of a pending configuration request: the device, its channel and the link partner (address and channel) whose
 * parameter lists are requested. A device's own configuration has the device configuration link partner.
 */
public class DeviceChannelConfigurationMapKey {

    private final String deviceId;
    private final int channelIndex;
    private final LinkPartnerAddress linkPartnerAddress;
    /**
     * Held as a byte because the constructor narrows the int. So 300 becomes 44, and keys for link
     * partner channels 44 and 300 are equal.
     */
    private final byte linkPartnerChannelIndex;

    /** The key of the device's own configuration of the channel. */
    public DeviceChannelConfigurationMapKey(IDevice device, int channelIndex) {
        // The device's own configuration uses the device configuration link partner with channel
        // 0. The device must not be null, since its id is read here.
        this(device.getID(), channelIndex, LinkPartnerAddress.getDeviceConfigurationLinkPartner(), 0);
    }

    public DeviceChannelConfigurationMapKey(String deviceId, int channelIndex, LinkPartnerAddress linkPartnerAddress,
        int linkPartnerChannelIndex) {

        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
        this.linkPartnerAddress = linkPartnerAddress;
        this.linkPartnerChannelIndex = (byte) linkPartnerChannelIndex;
    }

    public LinkPartnerAddress getLinkPartnerAddress() {
        return linkPartnerAddress;
    }

    public byte getLinkPartnerChannelIndex() {
        return linkPartnerChannelIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, channelIndex, linkPartnerAddress, linkPartnerChannelIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof rejects null and also accepts subclasses.
        if (!(obj instanceof DeviceChannelConfigurationMapKey)) {
            return false;
        }
        DeviceChannelConfigurationMapKey other = (DeviceChannelConfigurationMapKey) obj;
        return channelIndex == other.channelIndex && linkPartnerChannelIndex == other.linkPartnerChannelIndex
            && Objects.equals(deviceId, other.deviceId) && Objects.equals(linkPartnerAddress, other.linkPartnerAddress);
    }

    @Override
    public String toString() {
        return "DeviceChannelConfigurationMapKey [device=" + deviceId + ", channel=" + channelIndex + ", linkPartner="
            + linkPartnerAddress + ", linkPartnerChannel=" + linkPartnerChannelIndex + "]";
    }
}
