package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Which side wins when the mode is changed locally and remotely.
 */
public enum ModePrioritization {

    ALL,
    LOCAL,
    REMOTE;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
