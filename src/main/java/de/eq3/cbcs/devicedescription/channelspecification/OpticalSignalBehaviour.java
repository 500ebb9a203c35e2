package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The behaviours of an optical signal (color LED).
 */
public enum OpticalSignalBehaviour {

    OFF(0),
    ON(1),
    BLINKING_SLOW(2),
    BLINKING_MIDDLE(3),
    BLINKING_FAST(4),
    FLASH_SLOW(5),
    FLASH_MIDDLE(6),
    FLASH_FAST(7),
    BILLOW_SLOW(8),
    BILLOW_MIDDLE(9),
    BILLOW_FAST(10),
    OLD_VALUE(11),
    DO_NOT_CARE(12);

    private final int value;

    OpticalSignalBehaviour(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    /** @return the values, shifted up by {@code bitIndex} bits (for a field that does not start at bit 0) */
    public static int[] getValues(int bitIndex) {
        return Arrays.stream(values()).mapToInt(behaviour -> behaviour.getValue() << bitIndex).toArray();
    }
}
