/*
 * Enumerates tile control representations without explicit values. getNames lists them in
 * declaration order, starting with NONE.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * How a tile represents its control.
 */
public enum ControlRepresentation {

    NONE,
    SWITCH,
    LEVEL,
    BLIND;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
