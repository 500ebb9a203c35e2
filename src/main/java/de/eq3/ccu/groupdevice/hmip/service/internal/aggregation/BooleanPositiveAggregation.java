/*
 * Reduces member values to one: true if any member reports Boolean TRUE, otherwise the first
 * non-null value met, or null.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.aggregation;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.Map;
import java.util.Set;

public class BooleanPositiveAggregation extends AbstractAggregation {

    public BooleanPositiveAggregation(String parameterName, Set<GroupMemberType> groupMemberTypesForAggregation) {
        super(parameterName, groupMemberTypesForAggregation);
    }

    @Override
    public Object aggregate(Map<GroupMember, Object> values, Object lastValue) {
        // lastValue is ignored, so an empty map or all-null values give null.
        Object result = null;

        for (Object value : values.values()) {
            if (result == null && value != null) {
                result = value;
            }

            // TRUE wins and ends the scan; e.g. null, false, true gives true, while null, false
            // gives false.
            if (Boolean.TRUE.equals(value)) {
                result = value;
                break;
            }
        }

        return result;
    }

}
