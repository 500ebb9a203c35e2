package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The modes of an underfloor heating link.
 */
public enum LinkFloorHeatingMode {

    FLOOR_HEATING_STANDARD,
    FLOOR_HEATING_LOW_ENERGY,
    RADIATOR,
    CONVECTOR_PASSIV,
    CONVECTOR_ACTIVE;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    /** @return the names of the first {@code count} modes */
    public static String[] getNames(int count) {
        return Arrays.stream(values()).limit(count).map(Enum::name).toArray(String[]::new);
    }
}
