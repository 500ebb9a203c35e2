package de.eq3.ccu.groupdevice.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroup;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;

/**
 * A channel of the virtual device of a BidCos group; the listener learns the paramsets ReGa puts.
 */
public class GroupVirtualChannel extends VirtualChannel {

    private final BidCosGroup bidCosGroup;
    private final int channelId;
    private final IVirtualDeviceListener virtualDeviceListener;

    public GroupVirtualChannel(BidCosGroup bidCosGroup, int channelId, IVirtualDeviceListener virtualDeviceListener) {
        this.bidCosGroup = bidCosGroup;
        this.channelId = channelId;
        this.virtualDeviceListener = virtualDeviceListener;
    }

    public int getChannelId() {
        return channelId;
    }

    /**
     * Sets a MASTER value as a member has it, without passing it on to the members.
     */
    public void setConfigValue(String valueKey, Object value) {
        RpcStruct set = new RpcStruct();
        set.put(valueKey, value);
        super.putParamset("MASTER", set);
    }

    @Override
    public void putParamset(String paramsetKey, RpcStruct set) {
        super.putParamset(paramsetKey, set);
        if (virtualDeviceListener != null) {
            virtualDeviceListener.paramsetChanged(getDeviceDescription().getAddress(), paramsetKey, new Paramset(set));
        }
    }
}
