/*
 * Enumerates display text alignments with on air values 0 to 2. The two getters return names and
 * values in declaration order, and each value equals its position.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The alignments of a display text.
 */
public enum TextAlignment {

    LEFT(0),
    CENTER(1),
    RIGHT(2);

    private final int value;

    TextAlignment(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    public static int[] getValues() {
        return Arrays.stream(values()).mapToInt(TextAlignment::getValue).toArray();
    }
}
