package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of a virtual BidCos group device: its index, its type and its parameters.
 */
public class BidCosVirtualChannelDefinition {

    private final int id;
    private final String type;
    private final List<BidCosVirtualChannelParameter> configParameters = new ArrayList<>();
    private final List<BidCosVirtualChannelStatusParameter> statusParameters = new ArrayList<>();

    public BidCosVirtualChannelDefinition(int id, String type) {
        this.id = id;
        this.type = type;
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
