package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.WeekProgramParameters.Target;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The week program (with astro times) of a switch actuator: per entry the level (on/off) and the on duration.
 */
public class SwitchAstroCalendarConfigurationParameterFactory extends AbstractParameterFactory {

    /** The configuration list of the week program entries. */
    private static final int WEEK_PROGRAM_LIST = 2;

    private static final int ENTRY_COUNT = 24;

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        WeekProgramParameters.fill(configurationParameterList, PARAMETER_SUBTYPE_SWITCH, WEEK_PROGRAM_LIST, ENTRY_COUNT,
            Target.LEVEL, Target.DURATION);
    }
}
