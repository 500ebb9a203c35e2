/*
 * Enumerates simple RGB colors with on air values 0 to 7, plus OLD_VALUE 14 and DO_NOT_CARE 15.
 * The getters return parallel name and value arrays holding either all ten constants or only the
 * eight basic colors.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The colors of a simple RGB light; the extended set adds "old value" and "do not care".
 */
public enum SimpleRGBColor {

    BLACK(0),
    BLUE(1),
    GREEN(2),
    TURQUOISE(3),
    RED(4),
    PURPLE(5),
    YELLOW(6),
    WHITE(7),
    OLD_VALUE(14),
    DO_NOT_CARE(15);

    private final int value;

    SimpleRGBColor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * True for every color when extended is set, otherwise for every color except the two special
     * entries. Both getters filter with it, so names and values stay aligned. In the extended set,
     * OLD_VALUE sits at index 8 but has value 14.
     */
    private static boolean inSet(SimpleRGBColor color, boolean extended) {
        return extended || (color != OLD_VALUE && color != DO_NOT_CARE);
    }

    public static String[] getNames(boolean extended) {
        return Arrays.stream(values()).filter(color -> inSet(color, extended)).map(Enum::name).toArray(String[]::new);
    }

    public static int[] getValues(boolean extended) {
        return Arrays.stream(values()).filter(color -> inSet(color, extended)).mapToInt(SimpleRGBColor::getValue)
            .toArray();
    }
}
