/*
 * Registers the effect parameters of a DALI gateway by passing fixed layout constants to
 * EffectParameters. The caller supplies the subtype used in every key, and entries already in the
 * map under the same name and subtype are overwritten.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The light effects of a DALI gateway: 4 effects of 8 entries each, in the lists from 0x40 on.
 */
public class EffectConfigurationParameterFactoryDali extends AbstractParameterFactory {

    /**
     * Each effect gets its own list, so the four effects use lists 0x40 to 0x43.
     */
    private static final int FIRST_EFFECT_LIST = 0x40;
    private static final int EFFECT_COUNT = 4;
    /**
     * Each list holds one head byte and 8 entries of 5 bytes each. Entry k starts at byte 1 + (k -
     * 1) * 5, so the last entry starts at byte 36 and the list uses bytes 0 to 40.
     */
    private static final int ENTRY_COUNT = 8;

    public static void fillParameterList(String subtype,
        HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        EffectParameters.fill(configurationParameterList, subtype, FIRST_EFFECT_LIST, EFFECT_COUNT, ENTRY_COUNT);
    }
}
