package de.eq3.lib.groupadministration;

import java.util.HashMap;
import java.util.List;

/**
 * A group: its id, definition, members and properties (NAME, FORBID_SINGLE_OPERATION, GROUP_DEVICE_NAME).
 */
public interface IGroup {

	int getId();

	String getName();

	GroupDefinition getGroupDefinition();

	GroupType getGroupType();

	List<GroupMember> getGroupMembers();

	HashMap<String, Object> getProperties();

	void setProperties(HashMap<String, Object> properties);
}
