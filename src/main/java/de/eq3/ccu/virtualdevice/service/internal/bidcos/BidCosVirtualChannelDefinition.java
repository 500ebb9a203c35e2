/*
 * Holds one channel's index, its type and its two parameter lists, configuration and status,
 * copied at construction; the device level reuses it with index -1.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of a virtual BidCos group device: its index, its type and its parameters.
 */
public class BidCosVirtualChannelDefinition {

    private final int id;
    private final String type;
    private final List<BidCosVirtualChannelParameter> configParameters;
    private final List<BidCosVirtualChannelStatusParameter> statusParameters;

    public BidCosVirtualChannelDefinition(int id, String type, List<BidCosVirtualChannelParameter> configParameters,
            List<BidCosVirtualChannelStatusParameter> statusParameters) {
        this.id = id;
        this.type = type;
        // Both lists are copied, so the caller's lists can change afterwards without touching the
        // definition, but the getters hand out these copies themselves, not further copies.
        this.configParameters = new ArrayList<>(configParameters);
        this.statusParameters = new ArrayList<>(statusParameters);
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<BidCosVirtualChannelParameter> getConfigParameters() {
        return configParameters;
    }

    public List<BidCosVirtualChannelStatusParameter> getStatusParameters() {
        return statusParameters;
    }
}
