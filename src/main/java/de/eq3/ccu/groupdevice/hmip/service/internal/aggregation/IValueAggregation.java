/*
 * Contract for folding the values group members report for one parameter into one value, given the
 * previous result.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.aggregation;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.Map;
import java.util.Set;

public interface IValueAggregation {

    String getParameterName();

    Set<GroupMemberType> getGroupMemberTypesForAggregation();

    Object aggregate(Map<GroupMember, Object> values, Object lastValue);

}
