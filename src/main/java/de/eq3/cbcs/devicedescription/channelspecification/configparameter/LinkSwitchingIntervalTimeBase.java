/*
 * Eight switching interval time bases from one second to seven days; getNames returns their names
 * in declaration order, BASE_1_S first.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The time bases of a switching interval.
 */
public enum LinkSwitchingIntervalTimeBase {

    BASE_1_S,
    BASE_10_S,
    BASE_1_M,
    BASE_10_M,
    BASE_1_H,
    BASE_6_H,
    BASE_1_D,
    BASE_7_D;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
