/*
 * Pairs each blind jump target with a fixed integer and offers parallel name and value arrays in
 * declaration order, so index i of both arrays describes the same constant.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The jump targets of a blind link profile, with their on air values.
 */
public enum LinkBlindJumpTarget {

    NOP(0),
    ONDELAY(1),
    REFON(2),
    RAMPON(3),
    ON(4),
    OFFDELAY(5),
    REFOFF(6),
    RAMPOFF(7),
    OFF(8);

    private final int value;

    LinkBlindJumpTarget(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    /**
     * Currently 0 to 8, equal to the ordinals.
     */
    public static int[] getValues() {
        return Arrays.stream(values()).mapToInt(LinkBlindJumpTarget::getValue).toArray();
    }
}
