package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The clock functions of a heating link.
 */
public enum LinkHeatingClockFunction {

    INACTIVE,
    ACTIVE;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
