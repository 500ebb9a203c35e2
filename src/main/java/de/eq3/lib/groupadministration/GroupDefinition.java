package de.eq3.lib.groupadministration;

import java.util.ArrayList;
import java.util.List;

/**
 * A group type with the member types its groups allow.
 */
public class GroupDefinition {

	private GroupType groupType;
	private List<AllowedGroupMemberTypeDefinition> allowedGroupMemberTypeDefinitions = new ArrayList<>();

	public GroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(GroupType groupType) {
		this.groupType = groupType;
	}

	public List<AllowedGroupMemberTypeDefinition> getAllowedGroupMemberTypeDefinitions() {
		return allowedGroupMemberTypeDefinitions;
	}

	public void setAllowedGroupMemberTypeDefinitions(List<AllowedGroupMemberTypeDefinition> allowedGroupMemberTypeDefinitions) {
		this.allowedGroupMemberTypeDefinitions = allowedGroupMemberTypeDefinitions;
	}

	/**
	 * @return the definition of the member type, null if this group type does not allow it
	 */
	public AllowedGroupMemberTypeDefinition getAllowedGroupMemberTypeDefinition(GroupMemberType groupMemberType) {
		for (AllowedGroupMemberTypeDefinition definition : allowedGroupMemberTypeDefinitions) {
			if (definition.getGroupMemberType().equals(groupMemberType)) {
				return definition;
			}
		}
		return null;
	}
}
