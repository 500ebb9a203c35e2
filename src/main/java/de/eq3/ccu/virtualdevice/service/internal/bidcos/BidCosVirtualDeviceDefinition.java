package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.List;

/**
 * The device level of a virtual BidCos group device: its type and parameters (channel index -1).
 */
public class BidCosVirtualDeviceDefinition extends BidCosVirtualChannelDefinition {

    public BidCosVirtualDeviceDefinition(String virtualDeviceType, List<BidCosVirtualChannelParameter> configParameters,
            List<BidCosVirtualChannelStatusParameter> statusParameters) {
        super(-1, virtualDeviceType, configParameters, statusParameters);
    }

    public String getVirtualDeviceType() {
        return getType();
    }
}
