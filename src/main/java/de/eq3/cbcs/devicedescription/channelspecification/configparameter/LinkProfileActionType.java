package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import java.util.Arrays;

/**
 * The action types of a link profile; switch and RGBW actuators know a subset.
 */
public enum LinkProfileActionType {

    PROFILE_ACTION_TYPE_INACTIVE,
    PROFILE_ACTION_TYPE_JUMP,
    PROFILE_ACTION_TYPE_TOGGLE,
    PROFILE_ACTION_TYPE_TOGGLE_INVERSE,
    PROFILE_ACTION_TYPE_UPDIM,
    PROFILE_ACTION_TYPE_DOWNDIM,
    PROFILE_ACTION_TYPE_TOGGLEDIM,
    PROFILE_ACTION_TYPE_TOGGLE_DRIVE_LAST_DIR;

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    /** @return the action types of a switch actuator */
    public static String[] getSwitchNames() {
        return new String[] {PROFILE_ACTION_TYPE_INACTIVE.name(), PROFILE_ACTION_TYPE_JUMP.name(),
            PROFILE_ACTION_TYPE_TOGGLE.name(), PROFILE_ACTION_TYPE_TOGGLE_INVERSE.name()};
    }

    /** @return the action types of an RGBW actuator */
    public static String[] getRgbwNames() {
        return new String[] {PROFILE_ACTION_TYPE_INACTIVE.name(), PROFILE_ACTION_TYPE_JUMP.name(),
            PROFILE_ACTION_TYPE_TOGGLE.name(), PROFILE_ACTION_TYPE_TOGGLE_INVERSE.name(),
            PROFILE_ACTION_TYPE_UPDIM.name(), PROFILE_ACTION_TYPE_DOWNDIM.name(), PROFILE_ACTION_TYPE_TOGGLEDIM.name()};
    }
}
