/*
 * Exercises the aggregations a group channel uses to fold its members' values into one. Each is
 * built with a value key and the member types it accepts. Each is called with the members' values
 * and the channel's previous value, and the test checks how the previous value is kept or dropped.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules by which a group channel combines the values of its members.
 */
class AggregationTest {

    private static final GroupMemberType WTH = new GroupMemberType("WALLMOUNTED_THERMOSTAT");
    private static final GroupMemberType TRV = new GroupMemberType("RADIATOR_THERMOSTAT");

    /**
     * Takes flat triples of type, id and value. For example, values(TRV, "A:0", false) maps member
     * A:0 of type TRV to false. Insertion order is kept, and a length not divisible by 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<GroupMember, Object> values(Object... typeIdValue) {
        Map<GroupMember, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < typeIdValue.length; i += 3) {
            values.put(new GroupMember((GroupMemberType) typeIdValue[i], (String) typeIdValue[i + 1]), typeIdValue[i + 2]);
        }
        return values;
    }

    @Test
    void booleanPositiveIsTrueIfAnyMemberIsTrue() {
        BooleanPositiveAggregation aggregation = new BooleanPositiveAggregation("LOW_BAT", Set.of(WTH, TRV));
        // A null member counts as not true, so false, null, false gives FALSE. A lone null with
        // previous TRUE gives null, so the previous value is not carried over.
        assertEquals(Boolean.FALSE, aggregation.aggregate(values(TRV, "A:0", false, TRV, "B:0", null, WTH, "C:0", false), null));
        assertEquals(Boolean.TRUE, aggregation.aggregate(values(TRV, "A:0", false, TRV, "B:0", true, WTH, "C:0", false), Boolean.FALSE));
        assertNull(aggregation.aggregate(values(TRV, "A:0", null), Boolean.TRUE));
    }

    @Test
    void windowStateIsOpenIfAnyMemberIsOpen() {
        WindowStateAggregation aggregation = new WindowStateAggregation("WINDOW_STATE", Set.of(WTH, TRV));
        // Open can be given as true or as "OPEN". false and 0 give 0, and either open form among
        // the members gives 1.
        assertEquals(0, aggregation.aggregate(values(TRV, "A:1", false, TRV, "B:1", 0), null));
        assertEquals(1, aggregation.aggregate(values(TRV, "A:1", false, TRV, "B:1", "OPEN"), 0));
        assertEquals(1, aggregation.aggregate(values(TRV, "A:1", 0, WTH, "C:1", true), 0));
    }

    @Test
    void windowStateWithTiltPrefersOpenOverTiltedOverClosed() {
        WindowStateAggregationWithTilt aggregation = new WindowStateAggregationWithTilt("STATE", Set.of(WTH));
        // The result keeps the member's form. A single "TILTED" among closed members returns the
        // string "TILTED", while any OPEN member gives 2.
        assertEquals(0, aggregation.aggregate(values(WTH, "A:1", false, WTH, "B:1", false), null));
        assertEquals("TILTED", aggregation.aggregate(values(WTH, "A:1", false, WTH, "B:1", "TILTED", WTH, "C:1", 0), null));
        assertEquals(2, aggregation.aggregate(values(WTH, "A:1", "TILTED", WTH, "B:1", "OPEN", WTH, "C:1", 1), null));
    }

    @Test
    void uniquePriorizedMemberTypeTakesTheValueOfThatTypeElseKeepsTheLastValue() {
        UniquePriorizedMemberTypeAggregation aggregation = new UniquePriorizedMemberTypeAggregation("ACTUAL_TEMPERATURE", Set.of(WTH, TRV), WTH);
        // The WTH member wins wherever it stands. With no WTH member, or one whose value is null,
        // the previous value 17.0 is kept.
        assertEquals(20.5, aggregation.aggregate(values(TRV, "A:1", 19.0, WTH, "C:1", 20.5, TRV, "B:1", 18.0), 17.0));
        assertEquals(17.0, aggregation.aggregate(values(TRV, "A:1", 19.0, TRV, "B:1", 18.0), 17.0));
        assertEquals(17.0, aggregation.aggregate(values(TRV, "A:1", 19.0, WTH, "C:1", null), 17.0));
    }
}
