/*
 * Lists the optical signals of a siren without explicit values. getNames returns them in
 * declaration order, so a name's array index equals its ordinal, the only number this enum
 * carries.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The optical signals of a siren.
 */
public enum SignalOptical {

    DISABLE_OPTICAL_SIGNAL,
    BLINKING_ALTERNATELY_REPEATING,
    BLINKING_BOTH_REPEATING,
    DOUBLE_FLASHING_REPEATING,
    FLASHING_BOTH_REPEATING,
    CONFIRMATION_SIGNAL_0_LONG_LONG,
    CONFIRMATION_SIGNAL_1_LONG_SHORT,
    CONFIRMATION_SIGNAL_2_LONG_SHORT_SHORT;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
