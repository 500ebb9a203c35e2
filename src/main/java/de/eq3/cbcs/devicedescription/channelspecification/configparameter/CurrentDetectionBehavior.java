package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * Whether an actuator detects the load current, or which output value it assumes instead.
 */
public enum CurrentDetectionBehavior {

    CURRENTDETECTION_ACTIVE,
    CURRENTDETECTION_INACTIVE_VALUE_OUTPUT_1,
    CURRENTDETECTION_INACTIVE_VALUE_OUTPUT_2;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
