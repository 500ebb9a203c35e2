package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Whether a link time is absolute or minimal.
 */
public enum LinkTimeMode {

    ABSOLUTE,
    MINIMAL;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
