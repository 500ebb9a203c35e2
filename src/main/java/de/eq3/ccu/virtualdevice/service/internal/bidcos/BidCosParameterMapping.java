package de.eq3.ccu.virtualdevice.service.internal.bidcos;

/**
 * Where a parameter of a virtual channel lives on a member of a BidCos device type: the channel and the name
 * of the parameter there.
 */
public class BidCosParameterMapping {

    private final MemberType bidCosDeviceType;
    private final int channel;
    private final String parameterName;

    public BidCosParameterMapping(MemberType bidCosDeviceType, int channel, String parameterName) {
        this.bidCosDeviceType = bidCosDeviceType;
        this.channel = channel;
        this.parameterName = parameterName;
    }

    public MemberType getBidCosDeviceType() {
        return bidCosDeviceType;
    }

    public int getChannel() {
        return channel;
    }

    public String getParameterName() {
        return parameterName;
    }
}
