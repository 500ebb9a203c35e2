/*
 * Holds the parameter name and the member-type set shared by the aggregations that extend it, so
 * subclasses only supply aggregate.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.aggregation;

import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.Set;

public abstract class AbstractAggregation implements IValueAggregation {

    private final String parameterName;
    /**
     * Kept as the reference passed in, so later changes to the caller's set show through the
     * getter.
     */
    private final Set<GroupMemberType> groupMemberTypesForAggregation;


    public AbstractAggregation(String parameterName, Set<GroupMemberType> groupMemberTypesForAggregation) {
        this.parameterName = parameterName;
        this.groupMemberTypesForAggregation = groupMemberTypesForAggregation;
    }


    @Override
    public String getParameterName() {
        return parameterName;
    }

    @Override
    public Set<GroupMemberType> getGroupMemberTypesForAggregation() {
        return groupMemberTypesForAggregation;
    }

}
