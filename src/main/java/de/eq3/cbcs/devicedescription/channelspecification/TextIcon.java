/*
 * Enumerates icons for a display text line with values 0 to 23 in declaration order. Each value
 * therefore matches its ordinal and its index in the getNames and getValues arrays. A constant
 * inserted out of value order would break that match.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The icons of a display text line.
 */
public enum TextIcon {

    NO_ICON(0),
    SUN(1),
    MOON(2),
    CLOUD(3),
    CLOUD_AND_SUN(4),
    CLOUD_AND_MOON(5),
    RAIN(6),
    SNOW(7),
    WIND(8),
    WINDOW_OPEN(9),
    WINDOW_CLOSED(10),
    DOOR_OPEN(11),
    DOOR_CLOSED(12),
    LAMP_ON(13),
    LAMP_OFF(14),
    CLOCK(15),
    PHONE(16),
    INFO(17),
    BELL(18),
    HEATING(19),
    COOLING(20),
    ALARM(21),
    LOCKED(22),
    UNLOCKED(23);

    private final int value;

    TextIcon(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    public static int[] getValues() {
        return Arrays.stream(values()).mapToInt(TextIcon::getValue).toArray();
    }
}
