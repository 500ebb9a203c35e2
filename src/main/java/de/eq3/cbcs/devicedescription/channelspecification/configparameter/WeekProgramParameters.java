/*
 * Adds the week program parameters of an actuator to a map, entry by entry. fill first adds the
 * sizes of the requested targets to HEAD_SIZE to get one entry size. For each entry it then puts
 * the seven head fields and calls addTarget for every target in the order given, advancing the
 * byte index by each target's size. put stores every parameter under a key built from its name and
 * the subtype, so several actuator kinds can share one map.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.Map;

/**
 * The entries of an actuator week program (HmIP week profile channels). Each entry n (1 based) holds the
 * parameters "nn_WP_..." in its own block of a configuration list: a fixed head (weekdays, condition, astro type,
 * fixed time, astro offset, target channels) followed by the target fields that the actuator kind uses.
 */
final class WeekProgramParameters extends AbstractParameterFactory {

    /** The target fields an actuator's week program entries can have. */
    enum Target {
        LEVEL(1), LEVEL_2(1), DURATION(1), RAMP_TIME(1), OUTPUT_BEHAVIOUR(1), COLOR(2);

        /**
         * Bytes the target takes in an entry; fill uses it for both the entry size and each
         * target's offset, so it must match the fields addTarget writes.
         */
        private final int size;

        Target(int size) {
            this.size = size;
        }
    }

    /** Bytes of the head: weekdays + astro type, condition + hour, minute, astro offset, target channels. */
    private static final int HEAD_SIZE = 5;

    /**
     * Static helpers only; no instances.
     */
    private WeekProgramParameters() {
    }

    static void fill(Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype, int list,
        int entryCount, Target... targets) throws NoSuchTypeConverterException {

        int entrySize = HEAD_SIZE;
        for (Target target : targets) {
            entrySize += target.size;
        }
        for (int entry = 1; entry <= entryCount; entry++) {
            // Entries start at byte 1 and follow back to back: a switch with LEVEL and DURATION
            // has 5 + 1 + 1 = 7 bytes, so entry 3 starts at 1 + 2 × 7 = 15.
            int start = 1 + (entry - 1) * entrySize;
            put(parameters, subtype, BitFieldParameters.integer(getParameterName(entry, WP_WEEKDAY), list, start, 0, 7,
                0, 0, 0x7F));
            // Shares the second head byte with the hour, which uses the low five bits.
            put(parameters, subtype, BitFieldParameters.enumeration(getParameterName(entry, WP_CONDITION), list,
                start + 1, 5, 3, WP_CONDITION_ENUM, 0));
            put(parameters, subtype, BitFieldParameters.enumeration(getParameterName(entry, WP_ASTRO_TYPE), list,
                start, 7, 1, WP_ASTRO_TYPE_ENUM, 0));
            put(parameters, subtype, BitFieldParameters.integer(getParameterName(entry, WP_FIXED_HOUR), list,
                start + 1, 0, 5, 0, 0, 23));
            put(parameters, subtype, BitFieldParameters.integer(getParameterName(entry, WP_FIXED_MINUTE), list,
                start + 2, 0, 6, 0, 0, 59));
            // Signed, -128 to 127, unlike the other head fields.
            put(parameters, subtype, BitFieldParameters.signedInteger(getParameterName(entry, WP_ASTRO_OFFSET), list,
                start + 3, 8, 0, -128, 127));
            put(parameters, subtype, BitFieldParameters.integer(getParameterName(entry, WP_TARGET_CHANNELS), list,
                start + 4, 0, 8, 0, 0, 0xFF));

            // Targets follow the head: entry 3 of the switch has LEVEL at 20 and DURATION at 21.
            int index = start + HEAD_SIZE;
            for (Target target : targets) {
                addTarget(parameters, subtype, list, entry, index, target);
                index += target.size;
            }
        }
    }

    private static void addTarget(Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype, int list,
        int entry, int index, Target target) throws NoSuchTypeConverterException {

        switch (target) {
        case LEVEL:
            put(parameters, subtype, BitFieldParameters.level(getParameterName(entry, WP_LEVEL), list, index, 0.0));
            break;
        case LEVEL_2:
            put(parameters, subtype, BitFieldParameters.level(getParameterName(entry, WP_LEVEL_2), list, index, 0.0));
            break;
        // Base and factor share one byte, the base in the top three bits and the factor, 0 to 31,
        // below it.
        case DURATION:
            put(parameters, subtype, BitFieldParameters.enumeration(getParameterName(entry, WP_DURATION_BASE), list,
                index, 5, 3, TIME_BASE, 0));
            put(parameters, subtype, BitFieldParameters.integer(getParameterName(entry, WP_DURATION_FACTOR), list,
                index, 0, 5, 0, 0, 31));
            break;
        case RAMP_TIME:
            put(parameters, subtype, BitFieldParameters.enumeration(getParameterName(entry, WP_RAMP_TIME_BASE), list,
                index, 5, 3, TIME_BASE, 0));
            put(parameters, subtype, BitFieldParameters.integer(getParameterName(entry, WP_RAMP_TIME_FACTOR), list,
                index, 0, 5, 0, 0, 31));
            break;
        case OUTPUT_BEHAVIOUR:
            put(parameters, subtype, BitFieldParameters.integer(getParameterName(entry, WP_OUTPUT_BEHAVIOUR), list,
                index, 0, 8, 0, 0, 0xFF));
            break;
        // COLOR takes two bytes: a 2-bit type and a 14-bit value, limited to
        // PARAMETER_VALUE_COLOR_TEMPERATURE_MAX.
        case COLOR:
            put(parameters, subtype, BitFieldParameters.enumeration(
                getParameterName(entry, WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_TYPE), list, index, 6, 2,
                EffectParameters.COLOR_TYPES, 0));
            put(parameters, subtype, BitFieldParameters.integer(
                getParameterName(entry, WP_HUE_SATURATION_COLOR_TEMPERATURE_EFFECT_VALUE), list, index, 0, 14, 0, 0,
                PARAMETER_VALUE_COLOR_TEMPERATURE_MAX));
            break;
        default:
            break;
        }
    }

    private static void put(Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype,
        ConfigurationParameter parameter) {

        // Map.put replaces an earlier parameter under an equal key, so calling fill twice for one
        // subtype overwrites entries rather than duplicating them.
        parameters.put(new ParameterMapKey(parameter.getName(), subtype), parameter);
    }
}
