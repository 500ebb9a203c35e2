package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;

import java.util.HashMap;

/**
 * The heating week profiles P1 to P6 of a thermostat: per weekday 13 switching points, each a temperature
 * (5.0 to 30.0 in half degrees, 6 bits) and the end time of that temperature (minutes after midnight in steps of 5,
 * 9 bits). Profile n lives in configuration list n + 3; switching point k of a day shares two bytes: the
 * temperature in bits 1 to 6 of the first, the end time in bit 0 of the first and all of the second.
 */
public class ClimateCalendarConfigurationParameterFactory extends AbstractParameterFactory {

    static final int PROFILE_COUNT = 6;
    static final int SWITCHING_POINTS = 13;
    static final String[] WEEKDAYS = {"SATURDAY", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"};

    private static final int END_OF_DAY = 24 * 60;

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        fill(configurationParameterList, ParameterMapKey.DEFAULT_SUBTYPE, false);
    }

    /**
     * @param fixedEndOfDay whether the last switching point of a day always ends at 24:00 (read only)
     */
    static void fill(HashMap<ParameterMapKey, ConfigurationParameter> parameters, String subtype,
        boolean fixedEndOfDay) throws NoSuchTypeConverterException {

        for (int profile = 1; profile <= PROFILE_COUNT; profile++) {
            int index = 1;
            for (String weekday : WEEKDAYS) {
                for (int point = 1; point <= SWITCHING_POINTS; point++) {
                    boolean lastPoint = point == SWITCHING_POINTS;
                    ClimateCalendarDefaultValuePair defaults = getDefaultValues(point);
                    String temperatureName = "P" + profile + "_TEMPERATURE_" + weekday + "_" + point;
                    String endTimeName = "P" + profile + "_ENDTIME_" + weekday + "_" + point;
                    parameters.put(new ParameterMapKey(temperatureName, subtype),
                        new ConfigurationParameter(temperatureName, LogicalType.FLOAT, PhysicalType.INTEGER,
                            getRWIOOperations(), new DoubleToInteger(2.0, 0.0), profile + 3, index, 1, 0, 6,
                            defaults.getTemperature(), 5.0, 30.0));
                    boolean fixed = fixedEndOfDay && lastPoint;
                    parameters.put(new ParameterMapKey(endTimeName, subtype),
                        new ConfigurationParameter(endTimeName, LogicalType.INTEGER, PhysicalType.INTEGER,
                            fixed ? getReadIOOperations() : getRWIOOperations(), new IntegerToInteger(0.2, 0.0),
                            profile + 3, index, 0, 1, 1, defaults.getEndTime(), fixed ? END_OF_DAY : 5, END_OF_DAY));
                    index += 2;
                }
            }
        }
    }

    /** 17 degrees all day but for 21 degrees from 6:00 to 22:00. */
    private static ClimateCalendarDefaultValuePair getDefaultValues(int point) {
        switch (point) {
        case 1:
            return new ClimateCalendarDefaultValuePair(17.0, 6 * 60);
        case 2:
            return new ClimateCalendarDefaultValuePair(21.0, 22 * 60);
        default:
            return new ClimateCalendarDefaultValuePair(17.0, END_OF_DAY);
        }
    }
}
