/*
 * Lists eight remote control link modes; getNames returns a fresh array of their names in
 * declaration order, NO_FUNCTION at index 0.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The control modes a remote control link sets.
 */
public enum LinkControlModeRC {

    NO_FUNCTION,
    AUTOMATIC,
    MANUAL,
    TEMPERATURE_RC,
    DELTA_TEMPERATURE,
    ECO,
    BOOST,
    TOGGLE_AUTOMATIC_MANUAL;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
