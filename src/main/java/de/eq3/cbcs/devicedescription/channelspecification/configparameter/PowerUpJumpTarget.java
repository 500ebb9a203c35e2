/*
 * Gives each power-up target a fixed integer and exposes per-actuator subsets as pairs of name and
 * value arrays. Each getXNames and getXValues pair passes the same constants in the same order to
 * the private helpers, so position i of both arrays refers to one target, and both lists must be
 * edited together.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The states an actuator takes after power up, per actuator kind, with their on air values.
 */
public enum PowerUpJumpTarget {

    OFF(0),
    ON(1),
    ON_DELAY(2),
    OFF_DELAY(3),
    OLD_LEVEL(4),
    REF_ON(5),
    REF_OFF(6);

    private final int value;

    PowerUpJumpTarget(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static String[] names(PowerUpJumpTarget... targets) {
        return Arrays.stream(targets).map(Enum::name).toArray(String[]::new);
    }

    /**
     * Overloads the built-in values(); a call with no arguments still resolves to the built-in
     * method, so pass at least one target.
     */
    private static int[] values(PowerUpJumpTarget... targets) {
        return Arrays.stream(targets).mapToInt(PowerUpJumpTarget::getValue).toArray();
    }

    public static String[] getSwitchNames() {
        return names(OFF, ON, ON_DELAY, OFF_DELAY);
    }

    public static int[] getSwitchValues() {
        return values(OFF, ON, ON_DELAY, OFF_DELAY);
    }

    public static String[] getDimmerNames() {
        return names(OFF, ON, ON_DELAY, OFF_DELAY, OLD_LEVEL);
    }

    public static int[] getDimmerValues() {
        return values(OFF, ON, ON_DELAY, OFF_DELAY, OLD_LEVEL);
    }

    /**
     * The blind subset skips the delays, so its values are 0, 1, 4, 5, 6 and not array positions.
     */
    public static String[] getBlindNames() {
        return names(OFF, ON, OLD_LEVEL, REF_ON, REF_OFF);
    }

    public static int[] getBlindValues() {
        return values(OFF, ON, OLD_LEVEL, REF_ON, REF_OFF);
    }

    public static String[] getUniversalLightNames() {
        return names(OFF, ON, ON_DELAY, OFF_DELAY, OLD_LEVEL);
    }

    public static int[] getUniversalLightValues() {
        return values(OFF, ON, ON_DELAY, OFF_DELAY, OLD_LEVEL);
    }
}
