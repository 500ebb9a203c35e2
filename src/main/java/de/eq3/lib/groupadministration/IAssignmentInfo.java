package de.eq3.lib.groupadministration;

/**
 * Whether a group member can join an existing group or a new one.
 */
public interface IAssignmentInfo {

	boolean isAssignableToExistingGroup();

	boolean isAssignableToNewGroup();
}
