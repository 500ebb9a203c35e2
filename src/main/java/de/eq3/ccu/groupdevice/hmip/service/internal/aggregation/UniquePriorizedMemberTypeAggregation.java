/*
 * Takes the parameter value from members of one chosen member type and falls back to the previous
 * group value when none of them reports a non-null value.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.aggregation;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.Map;
import java.util.Set;

public class UniquePriorizedMemberTypeAggregation extends AbstractAggregation {

    private final GroupMemberType uniquePriorizedMemberType;

    public UniquePriorizedMemberTypeAggregation(String parameterName, Set<GroupMemberType> groupMemberTypesForAggregation,
            GroupMemberType priorizedMemberType) {
        super(parameterName, groupMemberTypesForAggregation);
        this.uniquePriorizedMemberType = priorizedMemberType;
    }

    @Override
    public Object aggregate(Map<GroupMember, Object> values, Object lastValue) {
        // Starting from lastValue keeps the old value when the map is empty or all members of the
        // chosen type report null.
        Object result = lastValue;
        for (GroupMember groupMember : values.keySet()) {
            if (uniquePriorizedMemberType.equals(groupMember.getGroupMemberType())) {
                Object value = values.get(groupMember);

                // If several members share the chosen type, the last non-null one in the map's
                // iteration order wins.
                if (value != null) {
                    result = value;
                }
            }
        }
        return result;
    }

}
