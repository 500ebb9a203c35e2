/*
 * Builds the climate configuration parameters and stores them in a map passed in by the caller.
 * Each entry is keyed by parameter name, optionally paired with a variant string such as "wth2",
 * "rbga", "extended" or "falmot". The public fillParameterList builds every entry from the private
 * builders and createTemperature here, plus the enumeration, boolean and percent helpers of
 * GeneralConfigurationParameterFactory. Each builder here constructs one ConfigurationParameter
 * from a name, a logical and physical type, getRWIOOperations, an optional converter, list and
 * index numbers, and default, minimum and maximum values. Some variants keep the index of the
 * plain entry and change only values; others move to another index and converter. The class keeps
 * no state beyond its constants.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * generates the climate configuration parameters
 */
public class ClimateGeneralConfigurationParameterFactory extends AbstractParameterFactory
{

    /**
     * TRV defaults for the plain keys. The minimum constant is also the lower bound of every
     * TEMPERATURE_MINIMUM variant, so the plain entry's default, 4.5, sits exactly on the lower
     * edge of its 4.5 to 14.5 range.
     */
    public static final double TEMPERATURE_MINIMUM_TRV_DEFAULT = 4.5;
    public static final double TEMPERATURE_MAXIMUM_TRV_DEFAULT = 30.5;

    /**
     * Defaults for the "wth2" variants: 5.0 and 30.0 replace 4.5 and 30.5, while the allowed
     * ranges stay those of the plain keys.
     */
    public static final double TEMPERATURE_MINIMUM_WTH_DEFAULT = 5.0;
    public static final double TEMPERATURE_MAXIMUM_WTH_DEFAULT = 30.0;

    /**
     * adds the standard (trv) parameter to the given list
     */
    public static void fillParameterList(final HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
            throws NoSuchTypeConverterException
    {
        // Entries are put one after another into the given map. If a builder throws
        // NoSuchTypeConverterException, the method stops and the map keeps the entries added so
        // far. HashMap.put replaces any value already stored under an equal key. The heating
        // temperatures use list 1 with indices 3 to 6.
        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_COMFORT"),
                createTemperature("TEMPERATURE_COMFORT", 21.0, 15.0, 30.0, 1, 3));

        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_LOWERING"),
                createTemperature("TEMPERATURE_LOWERING", 17.0, 5.0, 25.0, 1, 4));

        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_MINIMUM"),
                createTemperature("TEMPERATURE_MINIMUM", TEMPERATURE_MINIMUM_TRV_DEFAULT, TEMPERATURE_MINIMUM_TRV_DEFAULT, 14.5, 1,
                        5));

        // The "wth2" and "rbga" variants keep list 1 index 5 and the 4.5 to 14.5 range. They
        // change only the default, to 5.0 and 10.0.
        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_MINIMUM", "wth2"),
                createTemperature("TEMPERATURE_MINIMUM", TEMPERATURE_MINIMUM_WTH_DEFAULT, TEMPERATURE_MINIMUM_TRV_DEFAULT, 14.5, 1,
                        5));
        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_MINIMUM", "rbga"),
                createTemperature("TEMPERATURE_MINIMUM", 10.0, TEMPERATURE_MINIMUM_TRV_DEFAULT, 14.5, 1, 5));

        // The plain maximum defaults to 30.5, the top of its 15.0 to 30.5 range. The "wth2" and
        // "rbga" variants default to 30.0 on the same index 6 and range.
        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_MAXIMUM"),
                createTemperature("TEMPERATURE_MAXIMUM", TEMPERATURE_MAXIMUM_TRV_DEFAULT, 15.0, 30.5, 1, 6));

        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_MAXIMUM", "wth2"),
                createTemperature("TEMPERATURE_MAXIMUM", TEMPERATURE_MAXIMUM_WTH_DEFAULT, 15.0, 30.5, 1, 6));
        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_MAXIMUM", "rbga"),
                createTemperature("TEMPERATURE_MAXIMUM", 30.0, 15.0, 30.5, 1, 6));

        // These three flags share list 1 index 12 and differ only in the number after the index
        // (6, 5, 4). The plain temperature offset uses the same index with 0 there.
        configurationParameterList.put(new ParameterMapKey("SHOW_HUMIDITY"), createShowHumidity());

        configurationParameterList.put(new ParameterMapKey("SHOW_SET_TEMPERATURE"), createShowSetPointTemperature());

        configurationParameterList.put(new ParameterMapKey("BUTTON_RESPONSE_WITHOUT_BACKLIGHT"),
                createButtonResponseWithoutBacklight());

        // The plain offset has range -3.5 to 3.5 on index 12. The "0k1" variant has range -12.8 to
        // 12.7 on index 49 with a different converter.
        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_OFFSET"), createTemperatureOffset());

        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_OFFSET", "0k1"), createTemperatureOffset0k1());

        // The "default-8" variant matches the plain window-open temperature except for its
        // default, 8.0 instead of 12.0.
        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_WINDOW_OPEN"),
                createTemperature("TEMPERATURE_WINDOW_OPEN", 12.0, 5.0, 30.0, 1, 7));

        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_WINDOW_OPEN", "default-8"),
                createTemperature("TEMPERATURE_WINDOW_OPEN", 8.0, 5.0, 30.0, 1, 7));

        // TEMPERATUREFALL_VALUE and TEMPERATUREFALL_MODUS both use index 8 and are told apart by
        // the number after the index (0 and 5). The window-open period uses index 9.
        configurationParameterList.put(new ParameterMapKey("TEMPERATUREFALL_VALUE"), createTemperatureFallValue());

        configurationParameterList.put(new ParameterMapKey("TEMPERATUREFALL_MODUS"), createTemperatureFallModus());

        configurationParameterList.put(new ParameterMapKey("TEMPERATUREFALL_WINDOW_OPEN_TIME_PERIOD"),
                createTemperatureFallWindowOpenTimePeriod());

        // Decalcification weekday and time use indices 10 and 11. Boost period and boost position
        // share index 13, with 5 and 0 after the index.
        configurationParameterList.put(new ParameterMapKey("DECALCIFICATION_WEEKDAY"), createDecalcificationWeekday());

        configurationParameterList.put(new ParameterMapKey("DECALCIFICATION_TIME"), createDecalcificationTime());

        configurationParameterList.put(new ParameterMapKey("BOOST_TIME_PERIOD"), createBoostTimePeriod());

        configurationParameterList.put(new ParameterMapKey("BOOST_POSITION"), createBoostPosition());

        // In every percent call in this method the third argument is a fraction (0.0, 1.0, 0.15,
        // 0.25) and the fourth is 1.0.
        configurationParameterList.put(new ParameterMapKey("VALVE_OFFSET"),
                GeneralConfigurationParameterFactory.createPercentDoubleParameter("VALVE_OFFSET", 14, 0.0, 1.0));

        configurationParameterList.put(new ParameterMapKey("VALVE_MAXIMUM_POSITION"),
                GeneralConfigurationParameterFactory.createPercentDoubleParameter("VALVE_MAXIMUM_POSITION", 15, 1.0, 1.0));

        configurationParameterList.put(new ParameterMapKey("VALVE_ERROR_RUN_POSITION"),
                GeneralConfigurationParameterFactory.createPercentDoubleParameter("VALVE_ERROR_RUN_POSITION", 16, 0.15, 1.0));

        // Five settings share index 17: these three flags, ADAPTIVE_REGULATION and
        // OPTIMUM_START_STOP. They are told apart by the number after the index (7, 6, 5, 1, 0).
        configurationParameterList.put(new ParameterMapKey("AUTARKIC_TEMPERATURE_COMPENSATION"),
                GeneralConfigurationParameterFactory.createBoolean("AUTARKIC_TEMPERATURE_COMPENSATION", 17, 7, true));

        configurationParameterList.put(new ParameterMapKey("MIN_MAX_VALUE_NOT_RELEVANT_FOR_MANU_MODE"),
                GeneralConfigurationParameterFactory.createBoolean("MIN_MAX_VALUE_NOT_RELEVANT_FOR_MANU_MODE", 17, 6, false));

        configurationParameterList.put(new ParameterMapKey("BOOST_AFTER_WINDOW_OPEN"),
                GeneralConfigurationParameterFactory.createBoolean("BOOST_AFTER_WINDOW_OPEN", 17, 5, false));

        // For this three-name array the number before the array is 2, where the two-name
        // HEATING_COOLING array gets 1. The last argument is 2, and index 2 of the array is
        // ACTIVE.
        String[] adaptiveRegulationStrings =
        { "INACTIVE_DEFAULT", "INACTIVE", "ACTIVE" };
        configurationParameterList.put(new ParameterMapKey("ADAPTIVE_REGULATION"),
                GeneralConfigurationParameterFactory.createEnumeration("ADAPTIVE_REGULATION", 17, 1, 2, adaptiveRegulationStrings, 2));

        configurationParameterList.put(new ParameterMapKey("OPTIMUM_START_STOP"),
                GeneralConfigurationParameterFactory.createBoolean("OPTIMUM_START_STOP", 17, 0, false));

        // Plain HEATING_COOLING uses index 18, as the non-extended hysteresis does. The "extended"
        // variant adds HEATING_COOLING as a third name and moves to index 90.
        String[] heatinCoolingEnumValues =
        { "HEATING", "COOLING" };
        configurationParameterList.put(new ParameterMapKey("HEATING_COOLING"),
                GeneralConfigurationParameterFactory.createEnumeration("HEATING_COOLING", 18, 7, 1, heatinCoolingEnumValues, 0));

        // Passing false selects index 18 and first converter argument 10.0. The "extended" entry
        // below passes true, which selects index 90 and 5.0.
        configurationParameterList.put(new ParameterMapKey("TWO_POINT_HYSTERESIS"), createTwoPointHysteresisParameter(false));

        String[] extendedHeatinCoolingEnumValues =
        { "HEATING", "COOLING", "HEATING_COOLING" };
        configurationParameterList.put(new ParameterMapKey("HEATING_COOLING", "extended"),
                GeneralConfigurationParameterFactory.createEnumeration("HEATING_COOLING", 90, 6, 2, extendedHeatinCoolingEnumValues, 0));

        // CLIMATE_FUNCTION, CLIMATE_CONTROL_TYPE and the extended HEATING_COOLING share index 90,
        // with 5, 4 and 6 after the index. The first two exist only under the "extended" key.
        String[] climateFunctionEnumValues =
        { "THERMOSTAT", "HYGROSTAT" };
        configurationParameterList.put(new ParameterMapKey("CLIMATE_FUNCTION", "extended"),
                GeneralConfigurationParameterFactory.createEnumeration("CLIMATE_FUNCTION", 90, 5, 1, climateFunctionEnumValues, 0));

        String[] climateControlTypeEnumValues =
        { "PWM_CONTROL", "TWO_POINT_CONTROL" };
        configurationParameterList.put(new ParameterMapKey("CLIMATE_CONTROL_TYPE", "extended"), GeneralConfigurationParameterFactory
                .createEnumeration("CLIMATE_CONTROL_TYPE", 90, 4, 1, climateControlTypeEnumValues, 0));

        configurationParameterList.put(new ParameterMapKey("TWO_POINT_HYSTERESIS", "extended"), createTwoPointHysteresisParameter(true));

        configurationParameterList.put(new ParameterMapKey("TWO_POINT_HYSTERESIS_HUMIDITY", "extended"),
                createTwoPointHysteresisHumidityParameter(true, 0.0));

        // Both humidity hysteresis entries pass true. The "scthd" variant differs only in its
        // default, 2.0 instead of 0.0, within 0.0 to 10.0.
        configurationParameterList.put(new ParameterMapKey("TWO_POINT_HYSTERESIS_HUMIDITY", "scthd"),
                createTwoPointHysteresisHumidityParameter(true, 2.0));

        configurationParameterList.put(new ParameterMapKey("HUMIDITY_LIMIT_VALUE"), createHumidityLimitValue());

        // Frost protection and the two cooling temperatures go through createTemperature like the
        // heating ones, on indices 24, 27 and 28. The cooling comfort default, 21.0, lies below
        // the cooling lowering default, 23.0.
        configurationParameterList.put(new ParameterMapKey("FROST_PROTECTION_TEMPERATURE"),
                createTemperature("FROST_PROTECTION_TEMPERATURE", 8.0, 1.5, 10.0, 1, 24));

        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_COMFORT_COOLING"),
                createTemperature("TEMPERATURE_COMFORT_COOLING", 21.0, 5.0, 25.0, 1, 27));

        configurationParameterList.put(new ParameterMapKey("TEMPERATURE_LOWERING_COOLING"),
                createTemperature("TEMPERATURE_LOWERING_COOLING", 23.0, 15.0, 30.0, 1, 28));

        // One names array serves both prioritization entries. They share index 20 and differ in
        // the number after the index (3 and 0).
        String[] modePrioritizationEnumValues = ModePrioritization.getNames();
        configurationParameterList.put(new ParameterMapKey("MANU_MODE_PRIORITIZATION"),
                GeneralConfigurationParameterFactory.createEnumeration("MANU_MODE_PRIORITIZATION", 20, 3, 3,
                        modePrioritizationEnumValues, 1));
        configurationParameterList.put(new ParameterMapKey("PARTY_MODE_PRIORITIZATION"),
                GeneralConfigurationParameterFactory.createEnumeration("PARTY_MODE_PRIORITIZATION", 20, 0, 3,
                        modePrioritizationEnumValues, 1));

        // The cycle time uses index 25. The pump-control, load-type and valve-type enumerations
        // below use the same index with 2, 1 and 0 after it.
        configurationParameterList.put(new ParameterMapKey("HEATING_PWM_CYLCE_TIME"), createPwmCycleTime());

        String[] pumpControlEnumValues = HeatingPumpControl.getNames();
        configurationParameterList.put(new ParameterMapKey("HEATING_PUMP_CONTROL"),
                GeneralConfigurationParameterFactory.createEnumeration("HEATING_PUMP_CONTROL", 25, 2, 1, pumpControlEnumValues, 1));

        String[] loadtypeEnumValues = HeatingLoadType.getNames();
        configurationParameterList.put(new ParameterMapKey("HEATING_LOAD_TYPE"),
                GeneralConfigurationParameterFactory.createEnumeration("HEATING_LOAD_TYPE", 25, 1, 1, loadtypeEnumValues, 0));

        String[] valveTypeEnumValues = HeatingValveType.getNames();
        configurationParameterList.put(new ParameterMapKey("HEATING_VALVE_TYPE"),
                GeneralConfigurationParameterFactory.createEnumeration("HEATING_VALVE_TYPE", 25, 0, 1, valveTypeEnumValues, 0));

        // The "falmot" variant keeps index 26 and lowers the third argument from 0.25 to 0.15. The
        // cooling signal uses index 32.
        configurationParameterList.put(new ParameterMapKey("HEATING_EMERGENCY_PWM_SIGNAL"),
                GeneralConfigurationParameterFactory.createPercentDoubleParameter("HEATING_EMERGENCY_PWM_SIGNAL", 26, 0.25, 1.0));

        configurationParameterList.put(new ParameterMapKey("HEATING_EMERGENCY_PWM_SIGNAL", "falmot"),
                GeneralConfigurationParameterFactory.createPercentDoubleParameter("HEATING_EMERGENCY_PWM_SIGNAL", 26, 0.15, 1.0));

        configurationParameterList.put(new ParameterMapKey("COOLING_EMERGENCY_PWM_SIGNAL"),
                GeneralConfigurationParameterFactory.createPercentDoubleParameter("COOLING_EMERGENCY_PWM_SIGNAL", 32, 0.0, 1.0));

        // The quick-veto duration is registered only under the "heating" variant of DURATION_5MIN.
        configurationParameterList.put(new ParameterMapKey("DURATION_5MIN", "heating"), createQuickVeto());
    }

    /**
     * generates "show humidity" parameter
     */
    private static ConfigurationParameter createShowHumidity() throws NoSuchTypeConverterException
    {
        // Boolean flag on list 1 index 12 with BoolToInteger. Following the default, minimum,
        // maximum order used elsewhere, the trailing values are default false and bounds false to
        // true.
        return new ConfigurationParameter("SHOW_HUMIDITY", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(),
                new BoolToInteger(), 1, 12, 6, 0, 1, false, false, true);
    }

    /**
     * generates "show set temperature" parameter
     */
    private static ConfigurationParameter createShowSetPointTemperature() throws NoSuchTypeConverterException
    {
        // Same shape as SHOW_HUMIDITY, with 5 after the index instead of 6.
        return new ConfigurationParameter("SHOW_SET_TEMPERATURE", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(),
                new BoolToInteger(), 1, 12, 5, 0, 1, false, false, true);
    }

    /**
     * generates "button response without backlight" parameter
     */
    private static ConfigurationParameter createButtonResponseWithoutBacklight() throws NoSuchTypeConverterException
    {
        // Same shape again, with 4 after the index.
        return new ConfigurationParameter("BUTTON_RESPONSE_WITHOUT_BACKLIGHT", LogicalType.BOOLEAN, PhysicalType.INTEGER,
                getRWIOOperations(), new BoolToInteger(), 1, 12, 4, 0, 1, false, false, true);
    }

    /**
     * generates "temperature offset" parameter
     */
    private static ConfigurationParameter createTemperatureOffset() throws NoSuchTypeConverterException
    {
        // Default 0.0 in -3.5 to 3.5, with converter arguments 2.0 and 7.0. Only this builder, the
        // 0k1 variant and the PWM cycle time pass a nonzero second converter argument. The number
        // before the default is 4 here, while the flags on the same index use 1.
        return new ConfigurationParameter("TEMPERATURE_OFFSET", LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(),
                new DoubleToInteger(2.0, 7.0), 1, 12, 0, 0, 4, 0.0, -3.5, 3.5);
    }

    /**
     * generates "temperature offset" parameter
     */
    private static ConfigurationParameter createTemperatureOffset0k1() throws NoSuchTypeConverterException
    {
        // Uses index 49 with the 0, 1, 0 pattern after the index, which the hysteresis and
        // quick-veto parameters share. The range -12.8 to 12.7 spans 25.5 around zero, with
        // converter arguments 10.0 and 128.0.
        return new ConfigurationParameter("TEMPERATURE_OFFSET", LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(),
                new DoubleToInteger(10.0, 128.0), 1, 49, 0, 1, 0, 0.0, -12.8, 12.7);
    }

    /**
     * generates temperaturefall parameter <br/>
     */
    private static ConfigurationParameter createTemperatureFallValue() throws NoSuchTypeConverterException
    {
        // Default 1.4 in 0.5 to 2.5, with converter arguments 10.0 and 0.0.
        return new ConfigurationParameter("TEMPERATUREFALL_VALUE", LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(),
                new DoubleToInteger(10.0, 0.0), 1, 8, 0, 0, 5, 1.4, 0.5, 2.5);
    }

    /**
     * generates weekday parameter for decalcification
     */
    private static ConfigurationParameter createDecalcificationWeekday() throws NoSuchTypeConverterException
    {
        // The bounds SUNDAY and SATURDAY are the first and last entries of this array, which is
        // handed to StringEnumToInteger. SATURDAY is also the default.
        String[] enumStrings =
        { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };
        return new ConfigurationParameter("DECALCIFICATION_WEEKDAY", LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(),
                new StringEnumToInteger(enumStrings), 1, 10, 0, 0, 3, "SATURDAY", "SUNDAY", "SATURDAY");
    }

    /**
     * generates time parameter for decalcification
     */
    private static ConfigurationParameter createDecalcificationTime() throws NoSuchTypeConverterException
    {
        // No converter is passed here; only HUMIDITY_LIMIT_VALUE does the same. Default 22 in 0 to
        // 47.
        return new ConfigurationParameter("DECALCIFICATION_TIME", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(),
                null, 1, 11, 0, 0, 6, 22, 0, 47);
    }

    /**
     * generates parameter for temperature fall modus
     */
    private static ConfigurationParameter createTemperatureFallModus() throws NoSuchTypeConverterException
    {
        // As with the weekday, the bounds DEAKTIV and AKTIV are the first and last of the five
        // names, and the default is AKTIV.
        String[] enumStrings =
        { "DEAKTIV", "AUTOMODE", "AUTO_MANUMODE", "AUTO_PARTYMODE", "AKTIV" };
        return new ConfigurationParameter("TEMPERATUREFALL_MODUS", LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(),
                new StringEnumToInteger(enumStrings), 1, 8, 5, 0, 3, "AKTIV", "DEAKTIV", "AKTIV");
    }

    /**
     * parameter for the timespan of temperaturefall in window open mode
     */
    private static ConfigurationParameter createTemperatureFallWindowOpenTimePeriod() throws NoSuchTypeConverterException
    {
        // Default 15 in 0 to 60, using IntegerToInteger with 0.2 and 0.0 like the boost
        // parameters.
        return new ConfigurationParameter("TEMPERATUREFALL_WINDOW_OPEN_TIME_PERIOD", LogicalType.INTEGER, PhysicalType.INTEGER,
                getRWIOOperations(), new IntegerToInteger(0.2, 0.0), 1, 9, 0, 0, 4, 15, 0, 60);
    }

    /**
     * generic temperature parameter for 0,5 deg C temperatures
     */
    public static ConfigurationParameter createTemperature(final String paramName, final double defaultValue,
            final double minimumValue, final double maximumValue, final int liste, final int liste_index)
            throws NoSuchTypeConverterException
    {
        // Every temperature in fillParameterList comes through here. List and index come from the
        // caller, while the converter arguments 2.0 and 0.0 and the numbers 0, 0, 6 are fixed.
        // This method does not check that the default lies between minimum and maximum; every call
        // in this file keeps it inside.
        return new ConfigurationParameter(paramName, LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(), new DoubleToInteger(
                2.0, 0.0), liste, liste_index, 0, 0, 6, defaultValue, minimumValue, maximumValue);
    }

    /**
     * parameter for the boosttime period; standard value is 5
     */
    private static ConfigurationParameter createBoostTimePeriod() throws NoSuchTypeConverterException
    {
        // Default 5 in 0 to 30 on index 13, with 5 after the index and 3 before the default.
        return new ConfigurationParameter("BOOST_TIME_PERIOD", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(),
                new IntegerToInteger(0.2, 0.0), 1, 13, 5, 0, 3, 5, 0, 30);
    }

    /**
     * returns the boost position (valve opening) in percent;
     */
    private static ConfigurationParameter createBoostPosition() throws NoSuchTypeConverterException
    {
        // Default 80 in 0 to 100 on the same index 13, with 0 after the index and 5 before the
        // default.
        return new ConfigurationParameter("BOOST_POSITION", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(),
                new IntegerToInteger(0.2, 0.0), 1, 13, 0, 0, 5, 80, 0, 100);
    }

    /**
     * generates the hysteresis parameter
     */
    private static ConfigurationParameter createTwoPointHysteresisParameter(final boolean newIndex)
            throws NoSuchTypeConverterException
    {
        // newIndex picks both the index (90 or 18) and the first converter argument (5.0 or 10.0).
        // Default 0.4 in 0.0 to 2.0 either way.
        return new ConfigurationParameter("TWO_POINT_HYSTERESIS", LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(),
                new DoubleToInteger(newIndex ? 5.0 : 10.0, 0.0), 1, newIndex ? 90 : 18, 0, 1, 0, 0.4, 0.0, 2.0);
    }

    /**
     * generates the humidity hysteresis parameter
     */
    private static ConfigurationParameter createTwoPointHysteresisHumidityParameter(final boolean newIndex,
            final double defaultValue) throws NoSuchTypeConverterException
    {
        // Same selection as the temperature hysteresis, but the first converter argument is 1.0 or
        // 0.5. The default comes from the caller, and the range is fixed at 0.0 to 10.0.
        return new ConfigurationParameter("TWO_POINT_HYSTERESIS_HUMIDITY", LogicalType.FLOAT, PhysicalType.INTEGER,
                getRWIOOperations(), new DoubleToInteger(newIndex ? 1.0 : 0.5, 0.0), 1, newIndex ? 90 : 18, 0, 1, 0, defaultValue,
                0.0, 10.0);
    }

    /**
     * returns the duration parameter for quickveto heating
     */
    private static ConfigurationParameter createQuickVeto() throws NoSuchTypeConverterException
    {
        // Default 0 in 0 to 720 on index 166, using IntegerToInteger with 0.2 and 0.0.
        return new ConfigurationParameter("DURATION_5MIN", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(),
                new IntegerToInteger(0.2, 0.0), 1, 166, 0, 1, 0, 0, 0, 720);
    }

    /**
     * returns the humidity limit value parameter
     */
    private static ConfigurationParameter createHumidityLimitValue() throws NoSuchTypeConverterException
    {
        // Default 60 in 20 to 80 on index 84, with no converter and 7 before the default.
        return new ConfigurationParameter("HUMIDITY_LIMIT_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(),
                null, 1, 84, 0, 0, 7, 60, 20, 80);
    }

    /**
     * generates the pwm cycle time parameter
     */
    private static ConfigurationParameter createPwmCycleTime() throws NoSuchTypeConverterException
    {
        // This is the only IntegerToInteger here with a nonzero second argument, -3.0. The default
        // 15 equals the minimum of the 15 to 90 range.
        return new ConfigurationParameter("HEATING_PWM_CYLCE_TIME", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(),
                new IntegerToInteger(0.2, -3.0), 1, 25, 4, 0, 4, 15, 15, 90);
    }
}
