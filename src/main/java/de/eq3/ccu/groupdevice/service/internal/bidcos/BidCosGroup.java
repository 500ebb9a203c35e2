/*
 * Pairs a group with the definition of its type, so that virtual devices can look up channels,
 * parameters and mappings beside the group's members.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;

import java.util.List;

/**
 * A BidCos group: the group with the definition of its type.
 */
public class BidCosGroup {

    private final BidCosGroupDefinition bidCosGroupDefinition;
    private final IGroup group;

    public BidCosGroup(BidCosGroupDefinition bidCosGroupDefinition, IGroup group) {
        this.bidCosGroupDefinition = bidCosGroupDefinition;
        this.group = group;
    }

    public BidCosGroupDefinition getBidCosGroupDefinition() {
        return bidCosGroupDefinition;
    }

    public IGroup getGroup() {
        return group;
    }

    /**
     * Delegates each call to the wrapped group, so the answer follows its current membership.
     */
    public List<GroupMember> getGroupMembers() {
        return group.getGroupMembers();
    }
}
