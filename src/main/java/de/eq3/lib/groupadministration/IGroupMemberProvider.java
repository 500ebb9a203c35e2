package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * Provides the group members of a group service: available ones (all known) and assignable ones (not linked
 * elsewhere).
 */
public interface IGroupMemberProvider {

	List<GroupMember> getAllAvailableAndAssignableGroupMembers();

	List<GroupMember> getAvailableAndAssignableGroupMembers(List<String> groupMemberIdentifiers);

	List<GroupMember> getAllAvailableGroupMembers();

	List<GroupMember> getAssignableGroupMembers(List<GroupMember> availableGroupMembers);

	GroupMember getAvailableAndAssignableGroupMember(String id);

	GroupMember getAvailableGroupMember(String id);
}
