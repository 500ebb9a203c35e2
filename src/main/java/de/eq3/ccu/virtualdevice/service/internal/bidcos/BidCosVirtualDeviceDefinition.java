package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * The device level of a virtual BidCos group device: its type and parameters (channel index -1).
 */
public class BidCosVirtualDeviceDefinition extends BidCosVirtualChannelDefinition {

    public BidCosVirtualDeviceDefinition(String virtualDeviceType) {
        super(-1, virtualDeviceType);
    }

    public String getVirtualDeviceType() {
        return getType();
    }
}
