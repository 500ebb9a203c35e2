/*
 * Enumerates the light effects with their on air integer values. getNames and getValues return
 * parallel arrays in declaration order, so index i of one matches index i of the other; here each
 * value also equals its index.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The light effects of a universal light actuator, with their on air values.
 */
public enum Effect {

    NO_EFFECT(0),
    EFFECT_01(1),
    EFFECT_02(2),
    EFFECT_03(3),
    EFFECT_04(4),
    EFFECT_05(5),
    EFFECT_06(6),
    EFFECT_07(7),
    EFFECT_08(8),
    EFFECT_09(9),
    EFFECT_10(10);

    private final int value;

    Effect(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    public static int[] getValues() {
        return Arrays.stream(values()).mapToInt(Effect::getValue).toArray();
    }
}
