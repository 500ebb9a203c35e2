package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.lib.groupadministration.IGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A channel of the virtual device of an HmIP group. It keeps internal values (as the members have them); ReGa
 * sees them converted by the listener, and what ReGa puts is forwarded to the members. The channel type is
 * the one of the group's channel description (which the listener looks up by the index).
 */
public class HmIPGroupVirtualChannel extends VirtualChannel {

    private final IGroup hmipGroup;
    private final int channelIndex;
    private final IHmIPPutGetParamsetListener listener;

    public HmIPGroupVirtualChannel(IGroup hmipGroup, int channelIndex, IHmIPPutGetParamsetListener listener, ChannelType channelType) {
        this.hmipGroup = hmipGroup;
        this.channelIndex = channelIndex;
        this.listener = listener;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    /**
     * Sets the persisted MASTER values without forwarding them.
     */
    public void initializeConfigurationParamset(Map<String, Object> configuration) {
        super.putParamset("MASTER", new RpcStruct(configuration));
    }

    /**
     * @return the MASTER values that were set (internal values)
     */
    public Map<String, Object> getConfigurationParamset() {
        return getStoredParamset("MASTER");
    }

    /**
     * @return the internal value of the VALUES paramset, null if it was never set
     */
    public Object getStateValue(String valueKey) {
        return getStoredParamset("VALUES").get(valueKey);
    }

    /**
     * Sets an internal value of the VALUES paramset (e.g. the aggregate of the members' values).
     */
    public void setStateValue(String valueKey, Object value) {
        super.setValue(valueKey, value);
    }

    @Override
    public Paramset getParamset(String paramsetKey) {
        return listener.convertOutValues(hmipGroup, channelIndex, paramsetKey, super.getParamset(paramsetKey));
    }

    @Override
    public void putParamset(String paramsetKey, RpcStruct set) {
        RpcStruct internal = listener.convertInValues(hmipGroup, channelIndex, paramsetKey, set);
        super.putParamset(paramsetKey, internal);
        listener.channelParamsetChanged(hmipGroup, channelIndex, paramsetKey, new HashMap<>(internal));
    }

    @Override
    public void setValue(String valueKey, Object value) {
        RpcStruct external = new RpcStruct();
        external.put(valueKey, value);
        super.setValue(valueKey, listener.convertInValues(hmipGroup, channelIndex, "VALUES", external).get(valueKey));
    }
}
