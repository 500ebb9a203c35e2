/*
 * Pairs each maximum capability with a fixed integer and returns names and values as parallel
 * arrays in declaration order.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * What a universal light actuator can drive at most, with their on air values.
 */
public enum UniversalLightMaxCapabilities {

    INACTIVE(0),
    DIMMER_ONE_CHANNEL(1),
    DIMMER_TUNABLE_WHITE(2),
    DIMMER_RGB(3),
    DIMMER_RGBW(4);

    private final int value;

    UniversalLightMaxCapabilities(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    /**
     * Gives 0 to 4, matching the ordinals; index i pairs with getNames()[i].
     */
    public static int[] getValues() {
        return Arrays.stream(values()).mapToInt(UniversalLightMaxCapabilities::getValue).toArray();
    }
}
