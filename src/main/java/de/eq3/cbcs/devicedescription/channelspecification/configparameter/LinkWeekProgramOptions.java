package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * What a link does with the week program of its target.
 */
public enum LinkWeekProgramOptions {

    NO_FUNCTION,
    LOCK,
    UNLOCK;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
