/*
 * Reduces a group to its id, name, type id and members for the edit page, which GroupEditPage
 * serializes with Gson.
 */
package de.eq3.ccu.groupadministration.http.service.dto;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group as the WebUI's group edit page shows it.
 */
public class Group {

	private final int id;
	private final String name;
	private final String groupTypeId;
	private final List<GroupMember> groupMembers;

	public Group(IGroup group) {
		this(group.getId(), group.getName(), group.getGroupMembers(), group.getGroupType());
	}

	public Group(int id, String name, List<GroupMember> groupMembers, GroupType groupType) {
		this.id = id;
		this.name = name;
		// A missing group type gives a null type id instead of failing.
		this.groupTypeId = groupType == null ? null : groupType.getId();
		// The list is this object's own copy, so addGroupMember leaves the caller's list
		// unchanged. getGroupMembers, however, hands out this live list.
		this.groupMembers = new ArrayList<>(groupMembers);
	}

	public void addGroupMember(GroupMember groupMember) {
		groupMembers.add(groupMember);
	}

	public List<GroupMember> getGroupMembers() {
		return groupMembers;
	}
}
