package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The DALI settings of a DALI gateway channel (subtype "dali", configuration list 1): the DALI fade time and
 * fade rate (4 bit codes of IEC 62386), the minimum and maximum level, the level after power on and the level on a
 * bus failure.
 */
public class DaliConfigurationParameterFactory extends AbstractParameterFactory {

    private static final int LIST = 1;
    private static final int FIRST_INDEX = 0xC0;

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        put(configurationParameterList, BitFieldParameters.integer("DALI_FADE_TIME", LIST, FIRST_INDEX, 4, 4, 0, 0, 15));
        put(configurationParameterList, BitFieldParameters.integer("DALI_FADE_RATE", LIST, FIRST_INDEX, 0, 4, 7, 1, 15));
        put(configurationParameterList, BitFieldParameters.level("DALI_MIN_LEVEL", LIST, FIRST_INDEX + 1, 0.005));
        put(configurationParameterList, BitFieldParameters.level("DALI_MAX_LEVEL", LIST, FIRST_INDEX + 2, 1.0));
        put(configurationParameterList, BitFieldParameters.level("DALI_POWER_ON_LEVEL", LIST, FIRST_INDEX + 3, 1.0));
        put(configurationParameterList,
            BitFieldParameters.level("DALI_SYSTEM_FAILURE_LEVEL", LIST, FIRST_INDEX + 4, 1.0));
    }

    private static void put(HashMap<ParameterMapKey, ConfigurationParameter> parameters,
        ConfigurationParameter parameter) {

        parameters.put(new ParameterMapKey(parameter.getName(), PARAMETER_SUBTYPE_DALI), parameter);
    }
}
