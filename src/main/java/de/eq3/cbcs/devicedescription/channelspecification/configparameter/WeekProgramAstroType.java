package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The astro events of a week program entry.
 */
public enum WeekProgramAstroType {

    SUNRISE,
    SUNSET;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
