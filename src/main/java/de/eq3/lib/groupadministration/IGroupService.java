package de.eq3.lib.groupadministration;

/**
 * A group service (e.g. "HmIP"): its group types, members and the propagation of its groups.
 */
public interface IGroupService {

	String getServiceId();

	IGroupDefinitionProvider getGroupDefinitionProvider();

	IGroupPropagationService getGroupPropagationService();

	IGroupMemberProvider getGroupMemberProvider();
}
