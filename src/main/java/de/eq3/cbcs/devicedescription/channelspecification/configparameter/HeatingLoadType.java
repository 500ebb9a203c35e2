package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The load an underfloor heating actuator drives.
 */
public enum HeatingLoadType {

    LOAD_BALANCING,
    LOAD_COLLECTION;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
