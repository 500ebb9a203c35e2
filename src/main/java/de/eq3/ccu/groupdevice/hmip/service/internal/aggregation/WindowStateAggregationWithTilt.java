/*
 * Works like the plain window aggregation with three levels: any open member (true, OPEN or 2)
 * returns ordinal 2 at once, a tilted one (TILTED or 1) overrides earlier values, and otherwise
 * the first non-null value wins, with false mapped to 0.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.aggregation;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.util.Eq3Logger;

import java.util.Map;
import java.util.Set;

public class WindowStateAggregationWithTilt extends AbstractAggregation {

    private static Eq3Logger log = new Eq3Logger(WindowStateAggregationWithTilt.class);

    private final Integer CLOSED_ORDINAL = 0;
    private final String TILTED = "TILTED";
    private final Integer TILTED_ORDINAL = 1;
    private final String OPEN = "OPEN";
    private final Integer OPEN_ORDINAL = 2;

    public WindowStateAggregationWithTilt(String parameterName, Set<GroupMemberType> groupMemberTypesForAggregation) {
        super(parameterName, groupMemberTypesForAggregation);
    }

    @Override
    public Object aggregate(Map<GroupMember, Object> values, Object lastValue) {
        Object result = null;

        for (GroupMember groupMember : values.keySet()) {
            Object value = values.get(groupMember);

            log.debug("Device Channel: {} value {} tempresult {}", groupMember.getId(), value, result);

            if (result == null && value != null) {
                if (Boolean.FALSE.equals(value)) {
                    result = CLOSED_ORDINAL;
                } else {
                    result = value;
                }
            }

            // The tilted value keeps its own form, string or integer, and is not turned into 1;
            // e.g. false, TILTED gives TILTED, while false alone gives 0.
            if (TILTED.equals(value) || TILTED_ORDINAL.equals(value)) {
                result = value;
            }

            // Checked after the tilt step so open beats tilted in any order: TILTED, OPEN gives 2.
            if (Boolean.TRUE.equals(value) || OPEN.equals(value) || OPEN_ORDINAL.equals(value)) {
                log.debug("Result (break) {}", OPEN_ORDINAL);
                return OPEN_ORDINAL;
            }
        }
        log.debug("Result (normal) {}", result);
        return result;
    }
}
