package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The kinds of output of a universal light actuator.
 */
public enum UniversalLightPhysicalType {

    DIMMER,
    TUNABLE_WHITE,
    RGB,
    RGBW,
    DALI;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
