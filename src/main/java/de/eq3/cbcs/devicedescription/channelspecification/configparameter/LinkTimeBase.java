package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The time bases of link and week program times.
 */
public enum LinkTimeBase {

    BASE_100_MS,
    BASE_1_S,
    BASE_5_S,
    BASE_10_S,
    BASE_1_M,
    BASE_5_M,
    BASE_10_M,
    BASE_1_H;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
