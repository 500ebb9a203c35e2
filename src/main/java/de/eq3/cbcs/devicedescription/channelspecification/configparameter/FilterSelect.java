package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The input filter of a measuring channel.
 */
public enum FilterSelect {

    FILTER_OFF,
    FILTER_1,
    FILTER_2,
    FILTER_3,
    FILTER_4;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
