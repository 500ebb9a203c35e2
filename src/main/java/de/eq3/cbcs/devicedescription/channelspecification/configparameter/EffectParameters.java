package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.Repetitions;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.Map;

/**
 * The light effects of a universal light actuator. Effect n (1 based) lives in configuration list
 * {@code firstList + n - 1}: a head byte (color mode, repetitions) and then its entries, each with a color
 * (type and value), a level, a fade in time and a hold time.
 */
final class EffectParameters extends AbstractParameterFactory {

    /** What the color value of an effect entry or week program entry means. */
    static final String[] COLOR_TYPES = {"HUE", "COLOR_TEMPERATURE", "OLD_VALUE", "DO_NOT_CARE"};

    /** Bytes of an entry: color type + value, level, fade in base + factor, hold base + factor. */
    private static final int ENTRY_SIZE = 5;

    private EffectParameters() {
    }

    static void fill(Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype, int firstList,
        int effectCount, int entryCount) throws NoSuchTypeConverterException {

        for (int effect = 1; effect <= effectCount; effect++) {
            int list = firstList + effect - 1;
            put(parameters, subtype, BitFieldParameters.enumeration(getParameterName(effect, EFFECT_COLOR_MODE), list,
                0, 7, 1, EFFECT_COLOR_MODES, 0));
            put(parameters, subtype, BitFieldParameters.enumeration(getParameterName(effect, EFFECT_REPETITIONS), list,
                0, 0, 4, Repetitions.getNames(16), 0));
            for (int entry = 1; entry <= entryCount; entry++) {
                int index = 1 + (entry - 1) * ENTRY_SIZE;
                put(parameters, subtype, BitFieldParameters.enumeration(
                    getSubParameterName(effect, EFFECT_BASE, entry, EFFECT_SUB_ENTRY_HUE_SATURATION_COLOR_TEMPERATURE_TYPE),
                    list, index, 6, 2, COLOR_TYPES, 0));
                put(parameters, subtype, BitFieldParameters.integer(
                    getSubParameterName(effect, EFFECT_BASE, entry, EFFECT_SUB_ENTRY_HUE_SATURATION_COLOR_TEMPERATURE_VALUE),
                    list, index, 0, 14, 0, 0, PARAMETER_VALUE_COLOR_TEMPERATURE_MAX));
                put(parameters, subtype, BitFieldParameters.level(
                    getSubParameterName(effect, EFFECT_BASE, entry, EFFECT_SUB_ENTRY_LEVEL), list, index + 2, 0.0));
                put(parameters, subtype, BitFieldParameters.enumeration(
                    getSubParameterName(effect, EFFECT_BASE, entry, EFFECT_SUB_ENTRY_FADE_IN_TIME_BASE), list, index + 3,
                    5, 3, TIME_BASE, 0));
                put(parameters, subtype, BitFieldParameters.integer(
                    getSubParameterName(effect, EFFECT_BASE, entry, EFFECT_SUB_ENTRY_FADE_IN_TIME_FACTOR), list,
                    index + 3, 0, 5, 0, 0, 31));
                put(parameters, subtype, BitFieldParameters.enumeration(
                    getSubParameterName(effect, EFFECT_BASE, entry, EFFECT_SUB_ENTRY_HOLD_TIME_BASE), list, index + 4,
                    5, 3, TIME_BASE, 0));
                put(parameters, subtype, BitFieldParameters.integer(
                    getSubParameterName(effect, EFFECT_BASE, entry, EFFECT_SUB_ENTRY_HOLD_TIME_FACTOR), list,
                    index + 4, 0, 5, 0, 0, 31));
            }
        }
    }

    private static void put(Map<ParameterMapKey, ConfigurationParameter> parameters, String subtype,
        ConfigurationParameter parameter) {

        parameters.put(new ParameterMapKey(parameter.getName(), subtype), parameter);
    }
}
