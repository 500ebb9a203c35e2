/*
 * Sixteen blink periods in 100 ms steps, named by their length; getNames returns them in
 * declaration order.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The blink periods during an off delay, 100 ms to 1.6 s.
 */
public enum LinkOffdelayBlinkPeriod {

    PERIOD_100_MS,
    PERIOD_200_MS,
    PERIOD_300_MS,
    PERIOD_400_MS,
    PERIOD_500_MS,
    PERIOD_600_MS,
    PERIOD_700_MS,
    PERIOD_800_MS,
    PERIOD_900_MS,
    PERIOD_1000_MS,
    PERIOD_1100_MS,
    PERIOD_1200_MS,
    PERIOD_1300_MS,
    PERIOD_1400_MS,
    PERIOD_1500_MS,
    PERIOD_1600_MS;

    /**
     * Reordering the constants changes which name sits at each position; index 4, for example, is
     * PERIOD_500_MS.
     */
    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
