/*
 * Holds the stored paramsets of a BidCos group's virtual device and translates them into
 * per-member paramsets. Writes go through putParamset, which stores the set in the superclass and
 * then tells the listener. Reads for one member walk the group definition's device and channel
 * definitions and pick the stored MASTER or VALUES paramset of each. Every value is then re-keyed
 * onto the member's channel address and parameter name, as given by the matching parameter
 * mapping.
 */
package de.eq3.ccu.groupdevice.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroup;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.internal.AbstractVirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.lib.groupadministration.GroupMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The virtual device of a BidCos group. Its parameters map to parameters of the members' channels.
 */
public class GroupVirtualDevice extends VirtualDevice {

    private final BidCosGroup bidCosGroup;
    private final IVirtualDeviceListener virtualDeviceListener;

    public GroupVirtualDevice(BidCosGroup bidCosGroup, IVirtualDeviceListener virtualDeviceListener) {
        this.bidCosGroup = bidCosGroup;
        this.virtualDeviceListener = virtualDeviceListener;
    }

    public BidCosGroup getBidCosGroup() {
        return bidCosGroup;
    }

    @Override
    public void putParamset(String paramsetKey, RpcStruct set) {
        // Storing first means a listener that reads the device back already sees the new values;
        // with no listener the set is only stored.
        super.putParamset(paramsetKey, set);
        if (virtualDeviceListener != null) {
            virtualDeviceListener.paramsetChanged(getDeviceDescription().getAddress(), paramsetKey, new Paramset(set));
        }
    }

    /**
     * @return the current MASTER values of the group as the member's channels take them, by channel address
     */
    public HashMap<String, Paramset> getAddressConfigParamsetMap(GroupMember groupMember) {
        return getAddressParamsetMap(groupMember, "MASTER");
    }

    /**
     * @return the current VALUES of the group as the member's channels take them, by channel address
     */
    public HashMap<String, Paramset> getAddressStatusParamsetMap(GroupMember groupMember) {
        return getAddressParamsetMap(groupMember, "VALUES");
    }

    private HashMap<String, Paramset> getAddressParamsetMap(GroupMember groupMember, String paramsetKey) {
        HashMap<String, Paramset> result = new HashMap<>();
        String serialNumber = DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(groupMember.getId());
        List<BidCosVirtualChannelDefinition> definitions = new ArrayList<>();
        // The device definition is added before the channel definitions, so when both map onto the
        // same member channel and parameter, the channel's value is put later and wins.
        definitions.add(bidCosGroup.getBidCosGroupDefinition().getVirtualDeviceDefinition());
        definitions.addAll(bidCosGroup.getBidCosGroupDefinition().getVirtualChannelDefinitions());
        for (BidCosVirtualChannelDefinition definition : definitions) {
            // A definition with id -1 reads from the device itself; any other id reads from the
            // group channel with that id, and a missing channel is skipped.
            AbstractVirtualDevice source = definition.getId() == -1 ? this : getChannel(definition.getId());
            if (source == null) {
                continue;
            }
            Paramset values = source.getParamset(paramsetKey);
            List<BidCosVirtualChannelParameter> parameters = new ArrayList<>("MASTER".equals(paramsetKey) ? definition.getConfigParameters()
                    : new ArrayList<BidCosVirtualChannelParameter>(definition.getStatusParameters()));
            for (BidCosVirtualChannelParameter parameter : parameters) {
                for (BidCosParameterMapping mapping : parameter.getParameterMappings()) {
                    // A mapping counts only when its device type id equals the member's type id
                    // and the group paramset actually holds the parameter, so values that were
                    // never set are left out of the result.
                    if (mapping.getBidCosDeviceType().getId().equals(groupMember.getGroupMemberType().getId()) && values.containsKey(parameter.getName())) {
                        // For example, a member whose serial number is ABC with a mapping to
                        // channel 4 yields the key "ABC:4"; every parameter mapped to that channel
                        // is merged into one Paramset.
                        String address = serialNumber + ":" + mapping.getChannel();
                        result.computeIfAbsent(address, key -> new Paramset(new HashMap<>())).put(mapping.getParameterName(),
                                values.get(parameter.getName()));
                    }
                }
            }
        }
        return result;
    }

    private VirtualChannel getChannel(int channelId) {
        for (VirtualChannel channel : getChannels()) {
            // Only GroupVirtualChannel instances carry a channel id, so other channel types are
            // never matched.
            if (channel instanceof GroupVirtualChannel && ((GroupVirtualChannel) channel).getChannelId() == channelId) {
                return channel;
            }
        }
        return null;
    }
}
