package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * Carries the changes of groups to the devices (virtual group devices, links between the members).
 */
public interface IGroupPropagationService {

	void propagateNewGroup(IGroup group);

	void propagateGroupDeleted(IGroup group);

	void propagateGroupMemberAdded(IGroup group, GroupMember newGroupMember);

	void propagateGroupMemberRemoved(IGroup group, GroupMember oldGroupMember);

	void propagateExistingGroups(List<IGroup> groups);

	void propagateGroupMembersChanged(IGroup group);
}
