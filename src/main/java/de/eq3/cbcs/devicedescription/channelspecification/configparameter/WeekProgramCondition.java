package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * How a week program entry combines its fixed time and astro time.
 */
public enum WeekProgramCondition {

    FIXED_TIME,
    ASTRO,
    FIXED_IF_BEFORE_ASTRO,
    ASTRO_IF_BEFORE_FIXED,
    FIXED_IF_AFTER_ASTRO,
    ASTRO_IF_AFTER_FIXED,
    EARLIEST_OF_FIXED_AND_ASTRO,
    LATEST_OF_FIXED_AND_ASTRO;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
