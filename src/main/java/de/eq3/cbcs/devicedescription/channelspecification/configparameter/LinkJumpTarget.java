package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The jump targets of a switch or dimmer link profile.
 */
public enum LinkJumpTarget {

    NOP,
    ONDELAY,
    RAMP_ON,
    ON,
    OFFDELAY,
    RAMP_OFF,
    OFF;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
