package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.WeekProgramParameters.Target;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The week program of a dimmer with output behaviour (color LED): per entry level, on duration, ramp time and output behaviour.
 */
public class DimmerOutputBehaviourCalendarConfigurationParameterFactory extends AbstractParameterFactory {

    /** The configuration list of the week program entries. */
    private static final int WEEK_PROGRAM_LIST = 2;

    private static final int ENTRY_COUNT = 24;

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        WeekProgramParameters.fill(configurationParameterList, "dimmer_output_behaviour", WEEK_PROGRAM_LIST, ENTRY_COUNT,
            Target.LEVEL, Target.DURATION, Target.RAMP_TIME, Target.OUTPUT_BEHAVIOUR);
    }
}
