package de.eq3.ccu.groupadministration.http.service;

import java.util.Comparator;

/**
 * Orders group members of the WebUI by their label.
 */
public class BidCosGroupMemberComparator implements Comparator<BidCosGroupMember> {

	@Override
	public int compare(BidCosGroupMember first, BidCosGroupMember second) {
		return first.getLabel().compareToIgnoreCase(second.getLabel());
	}
}
