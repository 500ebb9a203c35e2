package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The condition types of a conditional link (value greater or equal / less than the low or high condition value); the extended set adds between and outside.
 */
public enum LinkConditionType {

    VALUE_GE_LO,
    VALUE_GE_HI,
    VALUE_L_LO,
    VALUE_L_HI,
    VALUE_BETWEEN,
    VALUE_OUTSIDE;

    private static final int BASIC_COUNT = 4;

    /** @return the single threshold conditions */
    public static String[] getNames() {
        return Arrays.stream(values()).limit(BASIC_COUNT).map(Enum::name).toArray(String[]::new);
    }

    /** @return all conditions */
    public static String[] getExtendedNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
