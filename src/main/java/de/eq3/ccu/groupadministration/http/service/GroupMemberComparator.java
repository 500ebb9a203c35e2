/*
 * Orders group members by label, ignoring case, so "Lamp" and "lamp" compare as 0 and keep no
 * defined order between them.
 */
package de.eq3.ccu.groupadministration.http.service;

import de.eq3.lib.groupadministration.GroupMember;

import java.util.Comparator;

/**
 * Orders group members by their label.
 */
public class GroupMemberComparator implements Comparator<GroupMember> {

	@Override
	public int compare(GroupMember first, GroupMember second) {
		return first.getLabel().compareToIgnoreCase(second.getLabel());
	}
}
