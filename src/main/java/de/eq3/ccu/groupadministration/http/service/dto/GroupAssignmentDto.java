package de.eq3.ccu.groupadministration.http.service.dto;

/**
 * Whether the device with the serial number can join an existing or a new group.
 */
public class GroupAssignmentDto {

	private final String serialNumber;
	private final boolean assignableToExistingGroup;
	private final boolean assignableToNewGroup;

	public GroupAssignmentDto(String serialNumber, boolean assignableToExistingGroup, boolean assignableToNewGroup) {
		this.serialNumber = serialNumber;
		this.assignableToExistingGroup = assignableToExistingGroup;
		this.assignableToNewGroup = assignableToNewGroup;
	}
}
