package de.eq3.lib.groupadministration;

/**
 * A member type that a group type allows, with the most members of that type one group may have.
 */
public class AllowedGroupMemberTypeDefinition {

	private GroupMemberType groupMemberType;
	private int maxCount;

	public GroupMemberType getGroupMemberType() {
		return groupMemberType;
	}

	public void setGroupMemberType(GroupMemberType groupMemberType) {
		this.groupMemberType = groupMemberType;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
}
