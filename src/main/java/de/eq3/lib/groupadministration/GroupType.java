package de.eq3.lib.groupadministration;

/**
 * The type of a group (e.g. a heating group); two types with the same id are equal.
 */
public class GroupType {

	private final String id;
	private final String label;
	private int version;

	public GroupType(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GroupType && id.equals(((GroupType) other).id);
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
