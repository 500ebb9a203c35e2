package de.eq3.ccu.groupadministration.http.service;

/**
 * A group member as the WebUI lists it: label, serial number and member type.
 */
public class BidCosGroupMember {

	private final String label;
	private final String serialNumber;
	private final String groupMemberTypeId;

	public BidCosGroupMember(String label, String serialNumber, String groupMemberTypeId) {
		this.label = label;
		this.serialNumber = serialNumber;
		this.groupMemberTypeId = groupMemberTypeId;
	}

	public String getLabel() {
		return label;
	}
}
