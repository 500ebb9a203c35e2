package de.eq3.lib.groupadministration;

/**
 * The type of a group member (e.g. a radiator thermostat); two types with the same id are equal.
 */
public class GroupMemberType {

	private final String id;

	public GroupMemberType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GroupMemberType && id.equals(((GroupMemberType) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
