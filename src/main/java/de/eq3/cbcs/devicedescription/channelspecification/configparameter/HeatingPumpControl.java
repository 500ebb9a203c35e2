/*
 * Holds the two pump control choices; getNames copies their names into a new array,
 * LOCAL_PUMP_CONTROL first.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * How the heating pump is controlled.
 */
public enum HeatingPumpControl {

    LOCAL_PUMP_CONTROL,
    GLOBAL_PUMP_CONTROL;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
