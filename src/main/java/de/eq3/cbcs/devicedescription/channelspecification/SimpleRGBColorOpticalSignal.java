/*
 * Colors of an optical signal: the basic set plus ORANGE 8. getNames and getValues walk all
 * constants in order, so names[i] pairs with values[i], e.g. index 9 is OLD_VALUE with value 14.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The colors of an optical signal.
 */
public enum SimpleRGBColorOpticalSignal {

    BLACK(0),
    BLUE(1),
    GREEN(2),
    TURQUOISE(3),
    RED(4),
    PURPLE(5),
    YELLOW(6),
    WHITE(7),
    ORANGE(8),
    OLD_VALUE(14),
    DO_NOT_CARE(15);

    private final int value;

    SimpleRGBColorOpticalSignal(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    public static int[] getValues() {
        return Arrays.stream(values()).mapToInt(SimpleRGBColorOpticalSignal::getValue).toArray();
    }
}
