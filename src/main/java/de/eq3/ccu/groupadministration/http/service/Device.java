package de.eq3.ccu.groupadministration.http.service;

/**
 * A device of a deleted group, answered to the WebUI so that it can update the device's state.
 */
public class Device {

	private final String serialNumber;
	private final String label;
	private final String groupMemberTypeId;

	public Device(String serialNumber, String label, String groupMemberTypeId) {
		this.serialNumber = serialNumber;
		this.label = label;
		this.groupMemberTypeId = groupMemberTypeId;
	}
}
