package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The operation modes of a motion detector.
 */
public enum PirOperationMode {

    MOTION_DETECTION,
    PRESENCE_DETECTION,
    OFF;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
