package de.eq3.ccu.groupadministration.http.service.dto;

import de.eq3.ccu.groupadministration.http.service.BidCosGroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * The members suitable for a group type: those that can be assigned and the leftover ones (linked or in a group).
 */
public class SuitableGroupMembersDto {

	private final List<BidCosGroupMember> assignableGroupMembers = new ArrayList<>();
	private final List<BidCosGroupMember> leftoverGroupMembers = new ArrayList<>();

	public void addAssignableGroupMember(BidCosGroupMember groupMember) {
		assignableGroupMembers.add(groupMember);
	}

	public void addLeftoverGroupMember(BidCosGroupMember groupMember) {
		leftoverGroupMembers.add(groupMember);
	}
}
