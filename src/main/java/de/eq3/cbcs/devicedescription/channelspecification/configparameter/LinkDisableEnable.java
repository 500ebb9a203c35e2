package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Disable or enable a function in a link.
 */
public enum LinkDisableEnable {

    DISABLE,
    ENABLE;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
