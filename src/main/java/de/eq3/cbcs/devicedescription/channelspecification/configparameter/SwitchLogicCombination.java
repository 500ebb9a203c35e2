/*
 * Lists seventeen ways to combine channels; getNames returns all of them, and getBslNames returns
 * a fixed three-name subset.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * How an actuator channel combines its virtual channels.
 */
public enum SwitchLogicCombination {

    LOGIC_INACTIVE,
    LOGIC_OR,
    LOGIC_AND,
    LOGIC_XOR,
    LOGIC_NOR,
    LOGIC_NAND,
    LOGIC_ORINVERS,
    LOGIC_ANDINVERS,
    LOGIC_PLUS,
    LOGIC_MINUS,
    LOGIC_MUL,
    LOGIC_PLUSINVERS,
    LOGIC_MINUSINVERS,
    LOGIC_MULINVERS,
    LOGIC_INVERSPLUS,
    LOGIC_INVERSMINUS,
    LOGIC_INVERSMUL;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    /** @return the combinations of a BSL actuator */
    public static String[] getBslNames() {
        // A new array on each call, so callers may change it; it matches the first three positions
        // of getNames.
        return new String[] {LOGIC_INACTIVE.name(), LOGIC_OR.name(), LOGIC_AND.name()};
    }
}
