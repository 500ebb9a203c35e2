/*
 * Three heating mode choices; getNames returns a new array of their names in declaration order,
 * HEATING_AND_COOLING first.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The heating modes a link selects.
 */
public enum LinkHeatingModeSelection {

    HEATING_AND_COOLING,
    HEATING,
    COOLING;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
