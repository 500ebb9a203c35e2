/*
 * Enumerates the acoustic signals of a siren with their on air values. The signals are split by
 * ordinal into two name lists: alarms below FIRST_NOTIFICATION and notifications from it on, with
 * DISABLE_ACOUSTIC_SIGNAL in both.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The acoustic signals of a siren: alarm signals, then notification signals.
 */
public enum SignalAcoustic {

    DISABLE_ACOUSTIC_SIGNAL(0),
    FREQUENCY_RISING(1),
    FREQUENCY_FALLING(2),
    FREQUENCY_RISING_AND_FALLING(3),
    FREQUENCY_ALTERNATING_LOW_HIGH(4),
    FREQUENCY_ALTERNATING_LOW_MID_HIGH(5),
    FREQUENCY_HIGHON_OFF(6),
    FREQUENCY_HIGHON_LONGOFF(7),
    FREQUENCY_LOWON_OFF_HIGHON_OFF(8),
    FREQUENCY_LOWON_LONGOFF_HIGHON_LONGOFF(9),
    LOW_BATTERY(10),
    DISARMED(11),
    INTERNALLY_ARMED(12),
    EXTERNALLY_ARMED(13),
    DELAYED_INTERNALLY_ARMED(14),
    DELAYED_EXTERNALLY_ARMED(15),
    EVENT(16),
    ERROR(17);

    private final int value;

    SignalAcoustic(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static String[] getNames() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }

    /**
     * Ordinal of LOW_BATTERY. The filters compare ordinals, which equal the values here only
     * because the constants are declared in value order 0 to 17.
     */
    private static final int FIRST_NOTIFICATION = 10;

    /** @return the alarm signals (and "disabled") */
    public static String[] getAlarmNames() {
        // Keeps ordinals 0 to 9: DISABLE_ACOUSTIC_SIGNAL and the nine FREQUENCY_ signals, 10 names
        // in all.
        return Arrays.stream(values()).filter(signal -> signal.ordinal() < FIRST_NOTIFICATION).map(Enum::name)
            .toArray(String[]::new);
    }

    /** @return the notification signals (and "disabled") */
    public static String[] getNotificationNames() {
        // Keeps ordinal 0 and ordinals 10 to 17, 9 names in all. Array index and on air value
        // therefore differ here, e.g. LOW_BATTERY sits at index 1 but has value 10.
        return Arrays.stream(values()).filter(signal -> signal.ordinal() == 0 || signal.ordinal() >= FIRST_NOTIFICATION)
            .map(Enum::name).toArray(String[]::new);
    }
}
