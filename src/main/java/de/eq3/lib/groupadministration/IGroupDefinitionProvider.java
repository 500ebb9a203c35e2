package de.eq3.lib.groupadministration;

import java.util.List;

/**
 * Provides the group types of a group service and their definitions.
 */
public interface IGroupDefinitionProvider {

	List<GroupType> getAllPossibleGroupTypes();

	List<GroupDefinition> getAllGroupDefinitions();
}
