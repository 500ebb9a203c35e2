package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The colors of an e-paper display; two color displays know the first two.
 */
public enum EpaperTextColor {

    WHITE(0),
    BLACK(1),
    RED(2);

    private final int value;

    EpaperTextColor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** @return the names of the first {@code count} colors */
    public static String[] getNames(int count) {
        return Arrays.stream(values()).limit(count).map(Enum::name).toArray(String[]::new);
    }

    /** @return the values of the first {@code count} colors */
    public static int[] getValues(int count) {
        return Arrays.stream(values()).limit(count).mapToInt(EpaperTextColor::getValue).toArray();
    }
}
