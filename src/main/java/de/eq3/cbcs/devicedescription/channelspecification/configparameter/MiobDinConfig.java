package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The configurations of the digital inputs of a multi IO box.
 */
public enum MiobDinConfig {

    KEY_BEHAVIOR,
    SWITCH_BEHAVIOR,
    IMPULSE_COUNTER,
    OFF;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
