package de.eq3.ccu.groupadministration.http.service.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of checkGroupAssignment: one assignment per serial number asked for.
 */
public class GroupAssignmentsDto {

	private final List<GroupAssignmentDto> groupAssignments = new ArrayList<>();

	public void addGroupAssignment(GroupAssignmentDto groupAssignment) {
		groupAssignments.add(groupAssignment);
	}
}
