/*
 * Selects, from a fixed list of link definitions, those that apply to a group.
 * getFilteredLinkDefinitions keeps links with the changed member's type on one side and a type
 * present in the group on the other, then drops floor-transceiver targets when a
 * floor-pump-transceiver target was also chosen. getFilteredDynamicLinkDefinitions ignores any
 * change and keeps dynamically configured links whose two member types both occur in the group.
 * Both only read the shared list and return a new one.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.link;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.IGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HmIPGroupLinkDefinition {

    private final List<LinkDefinition> linkDefinitions;

    public HmIPGroupLinkDefinition(List<LinkDefinition> linkDefinitions) {
        this.linkDefinitions = linkDefinitions;
    }

    /**
     * This method returns all the required LinkDefinitions for the GroupDevice according to the GroupMembers from
     * the specified group, the triggering groupMember will be included as well as it will be fanned out to any other
     * groupmembers
     */
    public List<LinkDefinition> getFilteredLinkDefinitions(IGroup group, GroupMember changedMember) {
        List<LinkDefinition> filteredLinkDefinitions = new ArrayList<LinkDefinition>();

        // Collects the types of all group members; if the changed member is in the group its own
        // type is here too, so a link from a type to itself can match.
        Set<GroupMemberType> otherMemberTypes = new HashSet<GroupMemberType>();
        for (GroupMember groupMember : group.getGroupMembers()) {
            otherMemberTypes.add(groupMember.getGroupMemberType());
        }

        for (LinkDefinition linkDefinition : this.linkDefinitions) {
            // Because of the else-if, a link whose source type equals the changed type is judged
            // only by its target, and each link is added at most once.
            if (linkDefinition.getSourceGroupMemberType().equals(changedMember.getGroupMemberType())) {
                if (otherMemberTypes.contains(linkDefinition.getTargetGroupMemberType())) {
                    filteredLinkDefinitions.add(linkDefinition);
                }
            }
            else if (linkDefinition.getTargetGroupMemberType().equals(changedMember.getGroupMemberType())) {
                if (otherMemberTypes.contains(linkDefinition.getSourceGroupMemberType())) {
                    filteredLinkDefinitions.add(linkDefinition);
                }
            }
        }
        return filterLinkDefinitions(filteredLinkDefinitions);
    }

    /**
     * Removes the link definitions targeting CLIMATECONTROL_FLOOR_TRANSCEIVER if any link definition targets
     * CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER
     */
    private List<LinkDefinition> filterLinkDefinitions(List<LinkDefinition> filteredLinkDefinitions) {
        List<LinkDefinition> doubleChannelTypes = new ArrayList<>();
        for (LinkDefinition linkDefinition : filteredLinkDefinitions) {

            // The removable list is rebuilt for each definition and holds one
            // CLIMATECONTROL_FLOOR_TRANSCEIVER entry per pump target, so repeated entries only
            // repeat the same match.
            for (ChannelType channelType : getRemovableChannelTypesTarget(filteredLinkDefinitions)) {
                if (linkDefinition.getTargetChannelType() == channelType) {
                    doubleChannelTypes.add(linkDefinition);
                }
            }
        }
        // removeAll drops every collected definition; e.g. chosen links targeting both pump and
        // floor transceivers leave only the pump one.
        filteredLinkDefinitions.removeAll(doubleChannelTypes);
        return filteredLinkDefinitions;
    }

    private List<ChannelType> getRemovableChannelTypesTarget(List<LinkDefinition> linkDefinitions) {
        List<ChannelType> doubleTargetChannelType = new ArrayList<>();
        for (LinkDefinition linkDefinition : linkDefinitions) {
            if (linkDefinition.getTargetChannelType() == ChannelType.CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER) {
                doubleTargetChannelType.add(ChannelType.CLIMATECONTROL_FLOOR_TRANSCEIVER);
            }
        }
        return doubleTargetChannelType;
    }

    /**
     * This method differentiates from the above, because this not relies on the incoming change, but simply the group members
     *
     */
    public List<LinkDefinition> getFilteredDynamicLinkDefinitions(IGroup group) {
        List<LinkDefinition> filteredLinkDefinitions = new ArrayList<LinkDefinition>();

        Set<GroupMemberType> otherMemberTypes = new HashSet<GroupMemberType>();
        for (GroupMember groupMember : group.getGroupMembers()) {
            otherMemberTypes.add(groupMember.getGroupMemberType());
        }

        for (LinkDefinition linkDefinition : this.linkDefinitions) {
            // Only links with at least one dynamically configured parameter name are considered.
            if (linkDefinition.isDynamicConfiguredLink()) {
                // Both ends must occur in the group; a link from a type to itself needs just one
                // member of that type.
                if (otherMemberTypes.contains(linkDefinition.getSourceGroupMemberType()) && otherMemberTypes.contains(linkDefinition.getTargetGroupMemberType())) {
                    filteredLinkDefinitions.add(linkDefinition);
                }
            }
        }
        return filteredLinkDefinitions;
    }
}
