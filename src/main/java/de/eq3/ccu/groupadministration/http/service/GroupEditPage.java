package de.eq3.ccu.groupadministration.http.service;

import com.google.gson.Gson;

import de.eq3.ccu.groupadministration.http.service.dto.Group;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of the WebUI's group edit page as JSON: the group, the group types to choose from and the
 * members that can be assigned or are left over; the WebUI's script renders it.
 */
public class GroupEditPage {

	private boolean isNewGroup;
	private Group group;
	private List<GroupTypeEntry> groupTypes;
	private List<GroupMember> assignableGroupMembers;
	private List<GroupMember> leftoverGroupMembers;
	private boolean calledFromDevice;
	private String regaId;

	/**
	 * The page of a new or an existing group.
	 */
	public String post(boolean isNewGroup, Group group, List<GroupType> groupTypes, List<GroupMember> assignableGroupMembers,
			List<GroupMember> leftoverGroupMembers, boolean calledFromDevice, String regaId) {
		this.isNewGroup = isNewGroup;
		this.group = group;
		this.groupTypes = new ArrayList<>();
		for (GroupType groupType : groupTypes) {
			this.groupTypes.add(new GroupTypeEntry(groupType));
		}
		this.assignableGroupMembers = assignableGroupMembers;
		this.leftoverGroupMembers = leftoverGroupMembers;
		this.calledFromDevice = calledFromDevice;
		this.regaId = regaId;
		return new Gson().toJson(this);
	}

	/**
	 * The page of a group that a device is added to: the possible devices can be assigned, the suitable ones
	 * that cannot are left over.
	 */
	public String post(Group group, boolean isNewGroup, List<GroupMember> possibleGroupMembers, List<GroupType> groupTypes,
			List<GroupMember> suitableGroupMembers, boolean calledFromDevice, String regaId) {
		List<GroupMember> leftover = new ArrayList<>(suitableGroupMembers);
		leftover.removeAll(possibleGroupMembers);
		leftover.removeAll(group.getGroupMembers());
		return post(isNewGroup, group, groupTypes, possibleGroupMembers, leftover, calledFromDevice, regaId);
	}

	private static class GroupTypeEntry {

		private final String id;
		private final String label;

		GroupTypeEntry(GroupType groupType) {
			this.id = groupType.getId();
			this.label = groupType.getLabel();
		}
	}
}
