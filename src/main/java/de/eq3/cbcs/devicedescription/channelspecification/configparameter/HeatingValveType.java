package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The kind of a heating valve (or of a contact).
 */
public enum HeatingValveType {

    NORMALLY_CLOSE,
    NORMALLY_OPEN;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
