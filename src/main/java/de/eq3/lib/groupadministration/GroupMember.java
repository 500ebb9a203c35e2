package de.eq3.lib.groupadministration;

/**
 * A device or channel that can be a member of a group, identified by its address (e.g. "SERIAL:1").
 */
public class GroupMember {

	private final GroupMemberType groupMemberType;
	private final String id;

	public GroupMember(GroupMemberType groupMemberType, String id) {
		this.groupMemberType = groupMemberType;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the label the WebUI shows: the member's address
	 */
	public String getLabel() {
		return id;
	}

	public GroupMemberType getGroupMemberType() {
		return groupMemberType;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GroupMember && id.equals(((GroupMember) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id + " (" + groupMemberType + ")";
	}
}
