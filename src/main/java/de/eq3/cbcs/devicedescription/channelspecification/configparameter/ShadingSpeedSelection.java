package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The speed a shading actuator drives with for a selected input.
 */
public enum ShadingSpeedSelection {

    OFF,
    SLOW,
    MEDIUM,
    FAST;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
