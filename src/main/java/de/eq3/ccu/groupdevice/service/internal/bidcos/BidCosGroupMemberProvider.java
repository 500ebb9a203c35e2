/*
 * Finds BidCos devices that may join a group by asking the dispatcher for all devices and keeping
 * those whose type some group definition allows. It then narrows them to assignable ones by
 * reading each device's link info. Every lookup method builds on getAllAvailableGroupMembers, so
 * each call queries the dispatcher anew and nothing is cached. Dispatcher failures are logged and
 * lead to fewer or no members rather than to an exception.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.LinkInfoShort;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.IGroupDefinitionProvider;
import de.eq3.lib.groupadministration.IGroupMemberProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of BidCos groups: the devices that the dispatcher's interfaces list and whose type a group type
 * allows, identified by their serial number. A member is assignable when the device has no links.
 */
public class BidCosGroupMemberProvider implements IGroupMemberProvider {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(BidCosGroupMemberProvider.class);

    private final BidCosRpcDispatcher dispatcher;
    private final IGroupDefinitionProvider groupDefinitionProvider;

    public BidCosGroupMemberProvider(BidCosRpcDispatcher dispatcher, IGroupDefinitionProvider groupDefinitionProvider) {
        this.dispatcher = dispatcher;
        this.groupDefinitionProvider = groupDefinitionProvider;
    }

    @Override
    public List<GroupMember> getAllAvailableGroupMembers() {
        List<GroupMember> groupMembers = new ArrayList<>();
        // One try wraps the whole loop, so an RpcException ends the listing and the members found
        // before it are returned.
        try {
            for (DeviceDescription device : dispatcher.listDevices()) {
                GroupMemberType groupMemberType = new GroupMemberType(device.getType());
                for (GroupDefinition groupDefinition : groupDefinitionProvider.getAllGroupDefinitions()) {
                    if (groupDefinition.getAllowedGroupMemberTypeDefinition(groupMemberType) != null) {
                        // The member id is the device address as listed, and the member type is
                        // taken from the device type.
                        groupMembers.add(new GroupMember(groupMemberType, device.getAddress()));
                        // Stops after the first allowing definition, so a device enters the list
                        // once even if several group types accept it.
                        break;
                    }
                }
            }
        } catch (RpcException e) {
            logger.error("The BidCos devices could not be listed: {}", e.getMessage());
        }
        return groupMembers;
    }

    @Override
    public List<GroupMember> getAssignableGroupMembers(List<GroupMember> availableGroupMembers) {
        List<GroupMember> groupMembers = new ArrayList<>();
        for (GroupMember groupMember : availableGroupMembers) {
            try {
                // Each member has its own try, so a failing lookup drops only that member and the
                // others are still checked.
                LinkInfoShort linkInfo = dispatcher.getLinkInfo(groupMember.getId());
                // A null link info counts as not assignable, as does any existing link.
                if (linkInfo != null && !linkInfo.isLinked()) {
                    groupMembers.add(groupMember);
                }
            } catch (RpcException e) {
                logger.error("The links of {} could not be read: {}", groupMember.getId(), e.getMessage());
            }
        }
        return groupMembers;
    }

    @Override
    public List<GroupMember> getAllAvailableAndAssignableGroupMembers() {
        return getAssignableGroupMembers(getAllAvailableGroupMembers());
    }

    @Override
    public List<GroupMember> getAvailableAndAssignableGroupMembers(List<String> groupMemberIdentifiers) {
        List<GroupMember> groupMembers = new ArrayList<>();
        // The result keeps the dispatcher's device order, not the order of the given identifiers;
        // unknown or duplicate identifiers add nothing.
        for (GroupMember groupMember : getAllAvailableAndAssignableGroupMembers()) {
            if (groupMemberIdentifiers.contains(groupMember.getId())) {
                groupMembers.add(groupMember);
            }
        }
        return groupMembers;
    }

    @Override
    public GroupMember getAvailableAndAssignableGroupMember(String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        List<GroupMember> groupMembers = getAvailableAndAssignableGroupMembers(ids);
        return groupMembers.isEmpty() ? null : groupMembers.get(0);
    }

    @Override
    public GroupMember getAvailableGroupMember(String id) {
        // Unlike the methods above, this lookup ignores links, so a linked device is still
        // returned.
        for (GroupMember groupMember : getAllAvailableGroupMembers()) {
            if (groupMember.getId().equals(id)) {
                return groupMember;
            }
        }
        return null;
    }
}
