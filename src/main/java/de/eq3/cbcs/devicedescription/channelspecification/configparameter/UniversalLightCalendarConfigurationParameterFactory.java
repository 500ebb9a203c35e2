package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.WeekProgramParameters.Target;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The week program of a universal light actuator: per entry level, on duration, ramp time and color (hue or color temperature).
 */
public class UniversalLightCalendarConfigurationParameterFactory extends AbstractParameterFactory {

    /** The configuration list of the week program entries. */
    private static final int WEEK_PROGRAM_LIST = 2;

    private static final int ENTRY_COUNT = 32;

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        WeekProgramParameters.fill(configurationParameterList, PARAMETER_SUBTYPE_UNI_LIGHT, WEEK_PROGRAM_LIST, ENTRY_COUNT,
            Target.LEVEL, Target.DURATION, Target.RAMP_TIME, Target.COLOR);
    }
}
