package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The heating week profiles of a thermostat whose last switching point of a day always ends at 24:00: as
 * {@link ClimateCalendarConfigurationParameterFactory}, with the last end time of each day read only. Subtype
 * "end_of_day_time".
 */
public class ClimateCalendarWithEndofDayTimeConfigurationParameterFactory extends AbstractParameterFactory {

    private static final String SUBTYPE = "end_of_day_time";

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        ClimateCalendarConfigurationParameterFactory.fill(configurationParameterList, SUBTYPE, true);
    }
}
