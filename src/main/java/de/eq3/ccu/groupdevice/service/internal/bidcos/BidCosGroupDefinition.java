package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.GroupType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A BidCos group type: its virtual device and channels and the link roles of members that its links leave out.
 */
public class BidCosGroupDefinition {

    private final GroupType groupType;
    private final BidCosVirtualDeviceDefinition virtualDeviceDefinition;
    private final List<BidCosVirtualChannelDefinition> virtualChannelDefinitions;
    private final Map<GroupMemberType, List<String>> sourceLinkRolesToIgnore;
    private final Map<GroupMemberType, List<String>> targetLinkRolesToIgnore;

    public BidCosGroupDefinition(GroupType groupType, BidCosVirtualDeviceDefinition virtualDeviceDefinition,
            List<BidCosVirtualChannelDefinition> virtualChannelDefinitions, Map<GroupMemberType, List<String>> sourceLinkRolesToIgnore,
            Map<GroupMemberType, List<String>> targetLinkRolesToIgnore) {
        this.groupType = groupType;
        this.virtualDeviceDefinition = virtualDeviceDefinition;
        this.virtualChannelDefinitions = new ArrayList<>(virtualChannelDefinitions);
        this.sourceLinkRolesToIgnore = new HashMap<>(sourceLinkRolesToIgnore);
        this.targetLinkRolesToIgnore = new HashMap<>(targetLinkRolesToIgnore);
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public BidCosVirtualDeviceDefinition getVirtualDeviceDefinition() {
        return virtualDeviceDefinition;
    }

    public List<BidCosVirtualChannelDefinition> getVirtualChannelDefinitions() {
        return virtualChannelDefinitions;
    }

    /**
     * @return the channel with the index, null if there is none
     */
    public BidCosVirtualChannelDefinition getVirtualChannelDefinition(int channelId) {
        for (BidCosVirtualChannelDefinition channel : virtualChannelDefinitions) {
            if (channel.getId() == channelId) {
                return channel;
            }
        }
        return null;
    }

    /**
     * @return the parameter (configuration or status) of the channel, null if there is none
     */
    public BidCosVirtualChannelParameter getVirtualChannelParameter(int channelId, String name) {
        BidCosVirtualChannelDefinition channel = getVirtualChannelDefinition(channelId);
        if (channel != null) {
            List<BidCosVirtualChannelParameter> parameters = new ArrayList<>(channel.getConfigParameters());
            parameters.addAll(channel.getStatusParameters());
            for (BidCosVirtualChannelParameter parameter : parameters) {
                if (parameter.getName().equals(name)) {
                    return parameter;
                }
            }
        }
        return null;
    }

    /**
     * @return the link roles of a member of the type that its links (as source or as target) leave out
     */
    public List<String> getLinkRolesToIgnore(GroupMemberType memberType, boolean sourceToTarget) {
        Map<GroupMemberType, List<String>> rolesToIgnore = sourceToTarget ? sourceLinkRolesToIgnore : targetLinkRolesToIgnore;
        return new ArrayList<>(rolesToIgnore.getOrDefault(memberType, new ArrayList<>()));
    }
}
