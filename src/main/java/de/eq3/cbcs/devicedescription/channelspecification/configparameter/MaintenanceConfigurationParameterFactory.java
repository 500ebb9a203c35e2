/*
 * Fills a caller-supplied HashMap with ConfigurationParameter descriptions of maintenance
 * settings, keyed by ParameterMapKey. fillParameterList is the only entry point. It builds each
 * parameter through the private create* helpers and puts it under a plain key. For many settings
 * it also puts an entry under a key with a second string, which usually changes only the default
 * or the range. Each helper passes a fixed name, logical type, converter, location numbers, bit
 * index, byte and bit counts, and a default, min and max to the ConfigurationParameter
 * constructor. Parameters that share a list number (6, 17 to 19, 31, 32, 35, 45 to 76, 148, 149)
 * must keep disjoint bits. The map is the only state changed, and an exception thrown part way
 * leaves the entries already put in place.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.AsciiStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IPv4StringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Configuration parameters common to any device
 *
 */
public class MaintenanceConfigurationParameterFactory
        extends AbstractParameterFactory {

    /**
     * Adds the channel's configuration parameters to the parameter list
     *
     * @param configurationParameterList map to be filled
     */
    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
            throws NoSuchTypeConverterException {
        // Supporting_wired_mode
        configurationParameterList.put(new ParameterMapKey("SUPPORTING_WIRED_OPERATION_MODE"),createSupportingWiredOperationMode());

        // Supporting_backbone_mode_mode
        configurationParameterList.put(new ParameterMapKey("SUPPORTING_BACKBONE_OPERATION_MODE"),createSupportingBackboneOperationMode());

        // BURST_RX
        configurationParameterList.put(new ParameterMapKey("BURST_RX"), createBoolean("BURST_RX", 1, 0, false));
        // The "burst" variant keeps the plain BURST_RX location (list 1, bit 0) and only changes
        // the default to true. Both entries are put, so the key used for lookup decides which
        // default applies.
        configurationParameterList.put(new ParameterMapKey("BURST_RX", "burst"), createBoolean("BURST_RX", 1, 0, true));

        // PERMANENT_FULL_RX
        configurationParameterList.put(new ParameterMapKey("PERMANENT_FULL_RX"), createBoolean("PERMANENT_FULL_RX", 2, 0, false));

        // LOW_BAT_LIMIT
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT"), createLowBatLimit(2.2));
        // Every LOW_BAT_LIMIT variant reuses createLowBatLimit, so all of them share list 5, one
        // byte and the 0.0..25.2 range. Only the default differs, for example 1.1 for "oneAAA"
        // against 2.2 for the plain key.
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "oneAAA"), createLowBatLimit(1.1));
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "wrcd"),  createLowBatLimit(2.6));
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "spi"),   createLowBatLimit(2.4));
        // "spi" and "sm_v3" happen to share the default 2.4 but remain separate map entries.
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "sm_v3"), createLowBatLimit(2.4));
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "swo"),   createLowBatLimit(3.2));
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "asir"),  createLowBatLimit(3.3));
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "wgc"),   createLowBatLimit(2.6));
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "mp3p"),  createLowBatLimit(3.9));
        // The "off" variant defaults to 0.0, the bottom of the shared range.
        configurationParameterList.put(new ParameterMapKey("LOW_BAT_LIMIT", "off"),   createLowBatLimit(0.0));


        // DISABLE_MSG_TO_AC
        configurationParameterList.put(new ParameterMapKey("DISABLE_MSG_TO_AC"), createDisableMsgToAC());

        // DAYLIGHT_SAVINGS_TIME
        configurationParameterList.put(new ParameterMapKey("DAYLIGHT_SAVINGS_TIME"), createDaylightSavingTime());

        // ENABLE_ROUTING
        configurationParameterList.put(new ParameterMapKey("ENABLE_ROUTING"), createEnableRouting());

        // LOCAL_RESET_DISABLED
        configurationParameterList.put(new ParameterMapKey("LOCAL_RESET_DISABLED"), createLocalResetDisabled());

        // DUTYCYCLE_LIMIT
        configurationParameterList.put(new ParameterMapKey("DUTYCYCLE_LIMIT"), createDutyCycleLimit());

        // DISABLE_DEVICE_ALIVE_SIGNAL
        configurationParameterList.put(new ParameterMapKey("DISABLE_DEVICE_ALIVE_SIGNAL"), createDisableDeviceAliveSignal());

        // CYCLIC_INFO_MSG
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG"), create8bitInteger("CYCLIC_INFO_MSG", 8, 1));
        // The "rc" variant keeps list 8 as a full byte and lowers the default from 1 to 0.
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG", "rc"),create8bitInteger("CYCLIC_INFO_MSG", 8, 0));

        // CYCLIC_INFO_MSG_DIS
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS"), create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 1));
        // All CYCLIC_INFO_MSG_DIS variants write the same full byte of list 9. Their defaults run
        // from 0 here up to 255 for "dsd", and every one lies inside the 0..255 range of
        // create8bitInteger.
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "cts-rc"), create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 0));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "cts-opt"),  create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 20));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "sd"),      create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 21));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "spdr"),    create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 30));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "sm_v3"),   create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 30));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS", "dsd"),     create8bitInteger("CYCLIC_INFO_MSG_DIS", 9, 255));

        // CYCLIC_INFO_MSG_DIS_UNCHANGED
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED"), create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 0));
        // The list 10 variants only change the default. "rc", "sm" and "wth" share 20, while "sd",
        // "sfd" and "ste" differ.
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "rc"),   create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 20));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "sm"),   create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 20));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "wth"),  create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 20));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "sd"),   create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 21));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "sfd"),  create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 5));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_DIS_UNCHANGED", "ste"),  create8bitInteger("CYCLIC_INFO_MSG_DIS_UNCHANGED", 10, 24));


        // CYCLIC_INFO_MSG_OVERDUE_THRESHOLD
        configurationParameterList.put(new ParameterMapKey("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD"), createCyclicInfoMsgOverdueThreshold());

        // ARR_TIMEOUT (in s)
        configurationParameterList.put(new ParameterMapKey("ARR_TIMEOUT"), create8bitInteger("ARR_TIMEOUT", 11, 10));

        //CHILDLOCK
        configurationParameterList.put(new ParameterMapKey("CHILDLOCK"), createBoolean("CHILDLOCK", 12, 0, false));

        //GLOBAL BUTTON LOCK
        configurationParameterList.put(new ParameterMapKey("GLOBAL_BUTTON_LOCK"), createBoolean("GLOBAL_BUTTON_LOCK", 13, 0, false));

        //LANGUAGE
        String[] languageEnumString = {"EN", "DE", "FR", "ES", "IT", "NL"};

        // Default index 1 selects "DE". createEnumeration splits the 8-bit length into one byte
        // and zero extra bits, and the range runs from "EN" (first name) to "NL" (last name).
        configurationParameterList.put(new ParameterMapKey("LANGUAGE"),
                createEnumeration("LANGUAGE", 14, 0, 8, languageEnumString, 1));

        // UTC_OFFSET in minutes, signed integer
        configurationParameterList.put(new ParameterMapKey("UTC_OFFSET"), createUTCOffset());
        // UTC_DST_OFFSET uses list 16, right after UTC_OFFSET's list 15, with the same converter
        // and range. Its default is 120 instead of 60.
        configurationParameterList.put(new ParameterMapKey("UTC_DST_OFFSET"), createUTCDSTOffset());

        // DST_END_MONTH
        configurationParameterList.put(new ParameterMapKey("DST_END_MONTH"), createDSTEndMonth());

        // DST_START_MONTH
        configurationParameterList.put(new ParameterMapKey("DST_START_MONTH"), createDSTStartMonth());

        // DST_END_WEEK_OF_MONTH
        String[] weeksOfMonth = {"RESERVED", "1.WEEK", "2.WEEK", "3.WEEK", "4.WEEK", "LAST"};
        // The same weeksOfMonth array feeds both the end and start week parameters. Its "RESERVED"
        // first entry lies outside their range, because both set "1.WEEK" as the minimum.
        configurationParameterList.put(new ParameterMapKey("DST_END_WEEK_OF_MONTH"), createDSTEndWeekOfMonth(weeksOfMonth));

        // DST_START_WEEK_OF_MONTH
        configurationParameterList.put(new ParameterMapKey("DST_START_WEEK_OF_MONTH"), createDSTStartWeekOfMonth(weeksOfMonth));

        // DST_END_DAY_OF_WEEK
        String[] weekdays = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
        // Seven weekday names fit the 3-bit fields (values 0 to 7) that both day-of-week
        // parameters take in list 19. The same array is reused for the start parameter.
        configurationParameterList.put(new ParameterMapKey("DST_END_DAY_OF_WEEK"), createDSTEndDayOfWeek(weekdays));

        // DST_START_DAY_OF_WEEK
        configurationParameterList.put(new ParameterMapKey("DST_START_DAY_OF_WEEK"), createDSTStartDayOfWeek(weekdays));

        // DST_END_TIME
        configurationParameterList.put(new ParameterMapKey("DST_END_TIME"), createDSTEndTimeOfDay());

        // DST_START_TIME
        configurationParameterList.put(new ParameterMapKey("DST_START_TIME"), createDSTStartTimeOfDay());

        // ROUTER_MODULE_ENABLED
        configurationParameterList.put(new ParameterMapKey("ROUTER_MODULE_ENABLED"), createRouterModeEnabled());

        // Display time of backlight in seconds
        configurationParameterList.put(new ParameterMapKey("BACKLIGHT_ON_TIME"), create8bitInteger("BACKLIGHT_ON_TIME", 23, 10));
        // The "falmot" variant shares list 23 with the plain key and raises the default from 10 to
        // 30.
        configurationParameterList.put(new ParameterMapKey("BACKLIGHT_ON_TIME", "falmot"), create8bitInteger("BACKLIGHT_ON_TIME", 23, 30));

        // LONGITUDE in degrees rounded for precision 2
        configurationParameterList.put(new ParameterMapKey("LONGITUDE"), createGeolocation("LONGITUDE", 24, 7.46, 180.0));

        // LATITUDE in degrees rounded for precision 2
        configurationParameterList.put(new ParameterMapKey("LATITUDE"), createGeolocation("LATITUDE", 26, 53.25, 90.0));

        // Overtemperatur Level
        configurationParameterList.put(new ParameterMapKey("OVERTEMP_LEVEL", "list0"), createOvertempLevel());

        // Display Contrast
        configurationParameterList.put(new ParameterMapKey("DISPLAY_CONTRAST"), createDisplayContrast(31, 0, 31));
        // Both DISPLAY_CONTRAST entries use list 29. The plain key allows 0..31 with default 31,
        // while "trv3" widens the range to 0..160 with default 80.
        configurationParameterList.put(new ParameterMapKey("DISPLAY_CONTRAST", "trv3"), createDisplayContrast(80, 0, 160));

        // ON_MIN_LEVEL (percent)
        configurationParameterList.put(new ParameterMapKey("ON_MIN_LEVEL"), createPercentDoubleParameter("ON_MIN_LEVEL", 30, 0.0, 1.0));

        // PWM at low valve position
        configurationParameterList.put(new ParameterMapKey("PWM_AT_LOW_VALVE_POSITION"), createBoolean("PWM_AT_LOW_VALVE_POSITION", 33, 0, false));

        // Bus mode
        configurationParameterList.put(new ParameterMapKey("BUS_MODE"), createBusMode());
        // Supply Current
        configurationParameterList.put(new ParameterMapKey("SUPPLY_CURRENT"), createSupplyCurrent());


        // SIGNAL_BRIGHTNESS (percent)
        configurationParameterList.put(new ParameterMapKey("SIGNAL_BRIGHTNESS"), createPercentDoubleParameter("SIGNAL_BRIGHTNESS", 39, 1.0, 1.0));

        // Backbone Multicast address
        configurationParameterList.put(new ParameterMapKey("BACKBONE_MULTICAST_ADDRESS", "IPv4"), createBackboneMulticastAddress(true, false));

        // ACCESSPOINT prior (27, 18)
        configurationParameterList.put(new ParameterMapKey("ACCESSPOINT_PRIOR"), createAccessPointPrior(0));

        // Update server url (27, 19)
        configurationParameterList.put(new ParameterMapKey("UPDATE_SERVER_URL"), createUpdateServerUrl(""));

        // Update server request interval (27, 147)
        configurationParameterList.put(new ParameterMapKey("UPDATE_SERVER_REQUEST_INTERVAL"), createUpdateServerRequestInterval(12));

        // WEB_SOCKET_CONNECTION_DELAY_UNIT (27, 148)
        configurationParameterList.put(new ParameterMapKey("WEB_SOCKET_CONNECTION_DELAY_UNIT"), createLanRoutingTimeUnit("WEB_SOCKET_CONNECTION_DELAY_UNIT", 148, 1));

        // WEB_SOCKET_CONNECTION_DELAY_VALUE (27, 148)
        configurationParameterList.put(new ParameterMapKey("WEB_SOCKET_CONNECTION_DELAY_VALUE"), createLanRoutingTimeValue("WEB_SOCKET_CONNECTION_DELAY_VALUE", 148, 10));

        // WEB_SOCKET_CONNECTION_DELAY_FACTOR_UNIT (27, 149)
        configurationParameterList.put(new ParameterMapKey("WEB_SOCKET_CONNECTION_DELAY_FACTOR_UNIT"), createLanRoutingTimeUnit("WEB_SOCKET_CONNECTION_DELAY_FACTOR_UNIT", 149, 1));

        // WEB_SOCKET_CONNECTION_DELAY_FACTOR_VALUE (27, 149)
        configurationParameterList.put(new ParameterMapKey("WEB_SOCKET_CONNECTION_DELAY_FACTOR_VALUE"), createLanRoutingTimeValue("WEB_SOCKET_CONNECTION_DELAY_FACTOR_VALUE", 149, 30));

        // MULTICAST_ROUTING_TO_HMIP_MAC (27, 150)
        configurationParameterList.put(new ParameterMapKey("MULTICAST_ROUTING_TO_HMIP_MAC"), createMulticastRoutingToHmipMac("MULTICAST_ROUTING_TO_HMIP_MAC", 150, 1));

        // MULTICAST_ROUTING_APPLICATION_FRAME_TYPE_FILTER (27, 152)
        configurationParameterList.put(new ParameterMapKey("MULTICAST_ROUTING_APPLICATION_FRAME_TYPE_FILTER"), createMulticastRoutingApplicationFrameTypeFilter("MULTICAST_ROUTING_APPLICATION_FRAME_TYPE_FILTER", 152, 0x21));

        // ROUTER_OPTIONS (10, 1)
        configurationParameterList.put(new ParameterMapKey("ROUTER_OPTIONS"), new ConfigurationParameter("ROUTER_OPTIONS", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 10, 0x01, 0, 1, 0, 0, 0, 255));

        // AUTO_HYDRAULIC_ADJUSTMENT (0, 33)
        configurationParameterList.put(new ParameterMapKey("AUTO_HYDRAULIC_ADJUSTMENT"), new ConfigurationParameter("AUTO_HYDRAULIC_ADJUSTMENT", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 0x21, 1, 0, 1, false, false, true));

        // Cyclic BidCoS status message discard factor (0,35)
        configurationParameterList.put(new ParameterMapKey("CYCLIC_BIDI_INFO_MSG_DISCARD_FACTOR"), createCyclicBidiInfoMsgDiscardFactor(0b01));
        // The "sm" variant writes the same 2-bit field (bits 6 and 7 of list 35) as the plain key,
        // with default 0 instead of 1.
        configurationParameterList.put(new ParameterMapKey("CYCLIC_BIDI_INFO_MSG_DISCARD_FACTOR","sm"), createCyclicBidiInfoMsgDiscardFactor(0b00));

        // Cyclic BidCoS status message discard value(0,35)
        configurationParameterList.put(new ParameterMapKey("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE"), createCyclicBidiInfoMsgDiscardValue(57));
        // These variants write the same 6-bit field (bits 0 to 5 of list 35). Their defaults 16, 0
        // and 30, like the plain 57, all stay within 0..63.
        configurationParameterList.put(new ParameterMapKey("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE","trv3"), createCyclicBidiInfoMsgDiscardValue(16));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE","sm"), createCyclicBidiInfoMsgDiscardValue(0));
        configurationParameterList.put(new ParameterMapKey("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE","swdo"), createCyclicBidiInfoMsgDiscardValue(30));

        // Mounting orientation (0,22)
        configurationParameterList.put(new ParameterMapKey("MOUNTING_ORIENTATION","trv3"), createEtrvMountingOrientationParamter("MOUNTING_ORIENTATION", 22, 0));
        // Mounting orientation (0,22)
        configurationParameterList.put(new ParameterMapKey("MOUNTING_ORIENTATION"), createMountingOrientationParamter("MOUNTING_ORIENTATION", 22, 0));


        // ALARM_MODE_TYPE (31, 0)
        String[] alarmModeTypeString = {"ALARM_FOR_ZONES", "DISARM_FOR_ZONES"};
        // This entry is built by GeneralConfigurationParameterFactory.createEnumeration, not by
        // this class's own method of that name. The seven zone flags that follow take bits 1 to 7
        // of list 31.
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_TYPE","maintenance"), GeneralConfigurationParameterFactory.createEnumeration("ALARM_MODE_TYPE",31, 0, 1, alarmModeTypeString, 0));

        // ALARM_MODE_ZONE_1 (31, 1)
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_1","maintenance"), createBoolean("ALARM_MODE_ZONE_1", 31, 1, false));
        // ALARM_MODE_ZONE_2 (31, 2)
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_2","maintenance"), createBoolean("ALARM_MODE_ZONE_2", 31, 2, false));
        // ALARM_MODE_ZONE_3 (31, 3)
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_3","maintenance"), createBoolean("ALARM_MODE_ZONE_3", 31, 3, false));
        // ALARM_MODE_ZONE_4 (31, 4)
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_4","maintenance"), createBoolean("ALARM_MODE_ZONE_4", 31, 4, false));
        // ALARM_MODE_ZONE_5 (31, 5)
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_5","maintenance"), createBoolean("ALARM_MODE_ZONE_5", 31, 5, false));
        // ALARM_MODE_ZONE_6 (31, 6)
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_6","maintenance"), createBoolean("ALARM_MODE_ZONE_6", 31, 6, false));
        // ALARM_MODE_ZONE_7 (31, 7)
        configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_7","maintenance"), createBoolean("ALARM_MODE_ZONE_7", 31, 7, false));

        // BLOCKING_ON_SABOTAGE (32, 7)
        configurationParameterList.put(new ParameterMapKey("BLOCKING_ON_SABOTAGE"), createBoolean("BLOCKING_ON_SABOTAGE", 32, 7, true));
        // BLOCKING_PERMANENT (32, 3 - 6)
        configurationParameterList.put(new ParameterMapKey("BLOCKING_PERMANENT"), create4bitInteger("BLOCKING_PERMANENT", 32, 3, 0));
        // BLOCKING_TEMPORARY (32, 0 - 2)
        configurationParameterList.put(new ParameterMapKey("BLOCKING_TEMPORARY"), create3bitInteger("BLOCKING_TEMPORARY", 32, 0, 2));

        // SABOTAGE_CONTACT_TYPE (40, 0)
        String[] contactTypeEnumValues = HeatingValveType.getNames();
        // The names come from HeatingValveType.getNames(). Default index 1 needs that array to
        // hold at least two names, and the field is given a bit length of only 1.
        configurationParameterList.put(new ParameterMapKey("SABOTAGE_CONTACT_TYPE"),
                createEnumeration("SABOTAGE_CONTACT_TYPE", 40, 0, 1, contactTypeEnumValues, 1));


        // DEVICE_SENSOR_SENSITIVITY STI (41,0)
        String[] stiDeviceSensorSensitivityStrings = {"1", "2", "3", "4", "5"};
        // The values run 0..4 while the names run "1".."5", so each stored value is one less than
        // its name. Default index 2 means name "3" with value 2.
        int[] stiDeviceSensorSensitivityValues = {0, 1, 2, 3, 4};
        configurationParameterList.put(new ParameterMapKey("DEVICE_SENSOR_SENSITIVITY"), createEnumeration("DEVICE_SENSOR_SENSITIVITY", 41, 0, 8, stiDeviceSensorSensitivityStrings, stiDeviceSensorSensitivityValues, 2));

        // The "sm" variant on the same list 41 is a float, not an enumeration. It is built by
        // createHalfPercentDoubleParameter with default 50.0 in 0.0..100.0.
        configurationParameterList.put(new ParameterMapKey("DEVICE_SENSOR_SENSITIVITY", "sm"), createHalfPercentDoubleParameter("DEVICE_SENSOR_SENSITIVITY", 41, 50.0, 100.0));

        // DETECTION_RANGE (42,0)
        configurationParameterList.put(new ParameterMapKey("DETECTION_RANGE"), create8bitInteger("DETECTION_RANGE", 42, 50));

        // BACKLIGHT_OFFSET (43,0)
        configurationParameterList.put(new ParameterMapKey("BACKLIGHT_OFFSET"), createBacklightOffset());

        //DISPLAY_ON_TIME
        configurationParameterList.put(new ParameterMapKey("DISPLAY_ON_TIME"), create8bitInteger("DISPLAY_ON_TIME", 44, 30));

        // SCREEN_LAYOUT_*
        String[] wgdTileLayoutNames = {"1_TILE", "2_TILES", "4_TILES"};
        // The thermostat layout offers only the first two layouts. In both arrays index 0, the
        // loop's default, is "1_TILE".
        String[] wgdThermostatTileLayoutNames = {"1_TILE", "2_TILES"};
        // The loop builds sixteen page entries, each spanning two consecutive list numbers. Entry
        // i uses 45+2i for its neighbours and 46+2i for page number and tile layout. So i=0 uses
        // 45 and 46, and i=15 uses 75 and 76, just below list 77 used by DEVICE_OPERATION_MODE.
        for(int i=0; i < 16; i++){
            // 45-46, 0-15
            String pageEntryNumber = Integer.toString(i + 1);
            // Names carry a 1-based suffix, so i=0 produces "SCREEN_LAYOUT_LEFT_NEIGHBOUR_1" and
            // i=15 produces "..._16".
            String leftNeighbourParameterName = "SCREEN_LAYOUT_LEFT_NEIGHBOUR_" + pageEntryNumber;
            String rightNeighbourParameterName = "SCREEN_LAYOUT_RIGHT_NEIGHBOUR_" + pageEntryNumber;
            String pageNumberParameterName = "SCREEN_LAYOUT_PAGE_NUMBER_" + pageEntryNumber;
            String tileLayoutParameterName = "SCREEN_LAYOUT_TILE_LAYOUT_" + pageEntryNumber;

            // Left neighbour sits at bit 4 and right neighbour at bit 0 of the same list, 4 bits
            // each, so together they fill the byte. Only the first entry's left neighbour defaults
            // to 15, the top of 0..15; every later one defaults to 0.
            configurationParameterList.put(new ParameterMapKey(leftNeighbourParameterName), create4bitInteger(leftNeighbourParameterName, 45+i*2, 4, i > 0 ? 0 : 15));
            configurationParameterList.put(new ParameterMapKey(rightNeighbourParameterName), create4bitInteger(rightNeighbourParameterName, 45+i*2, 0, 0));
            // The page number takes bits 4 to 7 of the second list and defaults to the 0-based
            // loop index. For example, entry "_3" defaults to 2.
            configurationParameterList.put(new ParameterMapKey(pageNumberParameterName), create4bitInteger(pageNumberParameterName, 46+i*2, 4, i));
            // The tile layout fills bits 0 to 3 under the page number. It is put only under the
            // "wgd" and "wgd-thermostat" variant keys, never under a plain key.
            configurationParameterList.put(new ParameterMapKey(tileLayoutParameterName, "wgd"), createEnumeration(tileLayoutParameterName, 46+i*2, 0, 4 , wgdTileLayoutNames, 0));
            configurationParameterList.put(new ParameterMapKey(tileLayoutParameterName, "wgd-thermostat"), createEnumeration(tileLayoutParameterName, 46+i*2, 0,4 , wgdThermostatTileLayoutNames, 0));
        }

        // DEVICE_OPERATION_MODE for channel0 rgbw0 (77, 0)
        String[] rgbwDeviceOperationModeStrings = {"RGBW", "RGB", "2_TUNABLE_WHITE", "4_PWM"};
        // The values start at 1, so default index 0 gives "RGBW" with stored value 1. The values
        // array must keep the same length and order as the names.
        int[] rgbwDeviceOperationModeValues = {1, 2, 3, 4};
        configurationParameterList.put(new ParameterMapKey("DEVICE_OPERATION_MODE", "rgbw"), createEnumeration("DEVICE_OPERATION_MODE", 77, 0, 8, rgbwDeviceOperationModeStrings, rgbwDeviceOperationModeValues, 0));

        // DEVICE_OPERATION_MODE for channel0 fal0 (77, 0)
        String[] falDeviceOperationModeStrings = {"DEFAULT", "IMPROVED_VALVE_CONTROL"};
        // The "fal" variant uses the same full byte of list 77 but the names-only enumeration
        // form, with default "DEFAULT".
        configurationParameterList.put(new ParameterMapKey("DEVICE_OPERATION_MODE", "fal"), createEnumeration("DEVICE_OPERATION_MODE", 77, 0, 8, falDeviceOperationModeStrings, 0));
    }

    /**
     * Stores a float in one byte of list 5 through DoubleToInteger(10.0, 0.0). The top of the
     * range, 25.2 × 10.0 = 252, stays under a byte's 255.
     */
    private static ConfigurationParameter createLowBatLimit(double defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("LOW_BAT_LIMIT", LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(), new DoubleToInteger(10.0, 0.0), 0, 5, 0, 1, 0, defaultValue, 0.0, 25.2);
    }

    /**
     * Builds a full-byte integer at bit 0 of listNumber. The byte and bit counts 1 and 0 match
     * what createEnumeration derives from an 8-bit length (8/8 = 1, 8%8 = 0). The range 0..255 is
     * that byte's, so no other field may use the same list.
     */
    private static ConfigurationParameter create8bitInteger(String name, int listNumber, int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, listNumber, 0, 1, 0, defaultValue, 0, 255);
    }

    /**
     * Builds a 4-bit field starting at bitIndex, with byte count 0, bit count 4 and range 0..15.
     * Callers place two of these in one list, at bit 0 and bit 4, without overlap.
     */
    private static ConfigurationParameter create4bitInteger(String name, int listNumber, int bitIndex, int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, listNumber, bitIndex, 0, 4, defaultValue, 0, 15);
    }

    /**
     * Builds a 3-bit field with range 0..7. Its one use sits at bits 0 to 2 of list 32, below
     * BLOCKING_PERMANENT from bit 3 and BLOCKING_ON_SABOTAGE at bit 7.
     */
    private static ConfigurationParameter create3bitInteger(String name, int listNumber, int bitIndex, int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, listNumber, bitIndex, 0, 3, defaultValue, 0, 7);
    }

    /**
     * Builds a one-bit flag at bitindex with range false..true. The default is a boxed Boolean
     * handed to the constructor as given.
     */
    private static ConfigurationParameter createBoolean(String name, int listNumber, int bitindex, Boolean defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter(name, LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 0, listNumber, bitindex, 0, 1, defaultValue, false, true);
    }

    /**
     * Uses bit 3 of list 6. That list holds five flags: bit 0 LOCAL_RESET_DISABLED, 1
     * ENABLE_ROUTING, 2 DAYLIGHT_SAVINGS_TIME, 3 this one and 4 DISABLE_DEVICE_ALIVE_SIGNAL.
     * Moving any of them needs a check against the others.
     */
    private static ConfigurationParameter createDisableMsgToAC() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DISABLE_MSG_TO_AC", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 6, 3, 0, 1, false, false, true);
    }

    /**
     * Uses bit 2 of list 6, defaulting to true.
     */
    private static ConfigurationParameter createDaylightSavingTime() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DAYLIGHT_SAVINGS_TIME", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 6, 2, 0, 1, true, false, true);
    }

    /**
     * Uses bit 1 of list 6, defaulting to true.
     */
    private static ConfigurationParameter createEnableRouting() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("ENABLE_ROUTING", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 6, 1, 0, 1, true, false, true);
    }

    /**
     * Uses bit 0 of list 6, defaulting to false.
     */
    private static ConfigurationParameter createLocalResetDisabled() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("LOCAL_RESET_DISABLED", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 6, 0, 0, 1, false, false, true);
    }

    /**
     * Unlike the other byte-wide integers, this one passes a no-argument IntegerToInteger rather
     * than null. Default 180 lies within 0..255 in list 7.
     */
    private static ConfigurationParameter createDutyCycleLimit() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DUTYCYCLE_LIMIT", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), new IntegerToInteger(), 0, 7, 0, 1, 0, 180, 0, 255);
    }

    /**
     * Uses bit 4 of list 6, the highest flag there, defaulting to true.
     */
    private static ConfigurationParameter createDisableDeviceAliveSignal() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DISABLE_DEVICE_ALIVE_SIGNAL", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 6, 4, 0, 1, true, false, true);
    }

    /**
     * Gives a byte count of 4, the widest numeric field here, with a range reaching
     * Integer.MAX_VALUE and default 2. Casting null to ITypeConverter fixes its static type, so
     * the compiler picks the constructor overload that takes a converter.
     */
    private static ConfigurationParameter createCyclicInfoMsgOverdueThreshold() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("CYCLIC_INFO_MSG_OVERDUE_THRESHOLD", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), (ITypeConverter<?, ?>) null, -1, 0, 0, 4, 0, 2, 0, Integer.MAX_VALUE);
    }

    /**
     * Min, max and default are all true, so true is the only value in range. The location numbers
     * -1 and 0x04 differ from the list-0 pattern of most helpers.
     */
    private static ConfigurationParameter createSupportingWiredOperationMode() throws NoSuchTypeConverterException {
    	return new ConfigurationParameter("SUPPORTING_WIRED_OPERATION_MODE", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), (ITypeConverter<?, ?>) null, -1, 0x04, 0, 0, 1, true, true, true);
    }
    
    /**
     * Same shape as the wired mode flag, but at 0x05.
     */
    private static ConfigurationParameter createSupportingBackboneOperationMode() throws NoSuchTypeConverterException {
    	return new ConfigurationParameter("SUPPORTING_BACKBONE_OPERATION_MODE", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), (ITypeConverter<?, ?>) null, -1, 0x05, 0, 0, 1, true, true, true);
    }

    /**
     * Signed 7-bit field in list 15, whose converter's last argument 7 matches the bit count. With
     * the 1.0/15 argument, -720..720 minutes maps to -48..48, inside the -64..63 a signed 7-bit
     * value holds. Default 60 becomes 4.
     */
    private static ConfigurationParameter createUTCOffset() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("UTC_OFFSET", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), new IntegerToSignedInteger(1.0/15, 0.0, 7), 0, 15, 0, 0, 7, 60, -720, 720);
    }

    /**
     * Same converter and range as UTC_OFFSET, in list 16. Default 120 becomes 8 with the 1.0/15
     * argument.
     */
    private static ConfigurationParameter createUTCDSTOffset() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("UTC_DST_OFFSET", LogicalType.INTEGER, PhysicalType.INTEGER , getRWIOOperations(), new IntegerToSignedInteger(1.0/15, 0.0, 7), 0, 16, 0, 0, 7, 120, -720, 720);
    }

    /**
     * Puts the month in bits 0 to 3 of list 17, so 1..12 fits within 0..15. DST_END_WEEK_OF_MONTH
     * takes bits 4 to 6 of the same list.
     */
    private static ConfigurationParameter createDSTEndMonth() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_END_MONTH", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 17, 0, 0, 4, 10, 1, 12);
    }

    /**
     * Same layout as the end month in list 18, sharing it with DST_START_WEEK_OF_MONTH; default 3.
     */
    private static ConfigurationParameter createDSTStartMonth() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_START_MONTH", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 18, 0, 0, 4, 3, 1, 12);
    }

    /**
     * Takes 3 bits from bit 4 of list 17, above the month. The six week names fit 0..7, and both
     * the default and the max are "LAST".
     */
    private static ConfigurationParameter createDSTEndWeekOfMonth(String[] weeksOfMonth) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_END_WEEK_OF_MONTH", LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(), new StringEnumToInteger(weeksOfMonth), 0, 17, 4, 0, 3, "LAST", "1.WEEK", "LAST");
    }

    /**
     * Mirrors the end week in list 18, above DST_START_MONTH's low 4 bits.
     */
    private static ConfigurationParameter createDSTStartWeekOfMonth(String[] weeksOfMonth) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_START_WEEK_OF_MONTH", LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(), new StringEnumToInteger(weeksOfMonth), 0, 18, 4, 0, 3, "LAST", "1.WEEK", "LAST");
    }

    /**
     * Takes bits 3 to 5 of list 19, above the start day's bits 0 to 2. "SUNDAY" is both the
     * default and the minimum.
     */
    private static ConfigurationParameter createDSTEndDayOfWeek(String[] weekdays) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_END_DAY_OF_WEEK", LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(), new StringEnumToInteger(weekdays), 0, 19, 3, 0, 3, "SUNDAY", "SUNDAY", "SATURDAY");
    }

    /**
     * Takes bits 0 to 2 of list 19, next to the end day's bits 3 to 5.
     */
    private static ConfigurationParameter createDSTStartDayOfWeek(String[] weekdays) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_START_DAY_OF_WEEK", LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(), new StringEnumToInteger(weekdays), 0, 19, 0, 0, 3, "SUNDAY", "SUNDAY", "SATURDAY");
    }

    /**
     * 7 bits in list 20. With the 1.0/15 argument, 0..1425 becomes 0..95 (1425 = 95 × 15), under
     * 127. Default 180 becomes 12.
     */
    private static ConfigurationParameter createDSTEndTimeOfDay() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_END_TIME", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), new IntegerToInteger(1.0/15, 0.0), 0, 20, 0, 0, 7, 180, 0, 1425);
    }

    /**
     * Same as the end time but in list 21, with default 120, which becomes 8.
     */
    private static ConfigurationParameter createDSTStartTimeOfDay() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("DST_START_TIME", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), new IntegerToInteger(1.0/15, 0.0), 0, 21, 0, 0, 7, 120, 0, 1425);
    }

    /**
     * Two bytes with a signed 16-bit converter and a factor argument of 100.0. 180.0 × 100 = 18000
     * fits within -32768..32767, and the default 7.46 gives 746. The range is symmetric at
     * ±maxValue, and LONGITUDE at list 24 and LATITUDE at 26 leave list 25 between them.
     */
    private static ConfigurationParameter createGeolocation(String parameterName, int listIndex, double defaultValue, double maxValue) throws NoSuchTypeConverterException {
        // Precision of geolocation in firmware is 2.
        return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(), new DoubleToSignedInteger(100.0, 0.0, 16), 0, listIndex, 0, 2, 0, defaultValue, -1.0 * maxValue, maxValue);
    }

    /**
     * Places one bit at bit 0 of location 10, index 1, defaulting to false. ROUTER_OPTIONS is
     * declared on the same location and index as a whole byte.
     */
    private static ConfigurationParameter createRouterModeEnabled() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("ROUTER_MODULE_ENABLED", LogicalType.BOOLEAN, PhysicalType.INTEGER, getRWIOOperations(), null, 10, 1, 0, 0, 1, false, false, true);
    }

    /**
     * Signed 8-bit field whose range -128..127 is the full signed byte, with default 70. It is put
     * only under the "list0" variant key.
     */
    private static ConfigurationParameter createOvertempLevel() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("OVERTEMP_LEVEL", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), new IntegerToSignedInteger(1.0,0.0,8), 0, 28, 0, 1, 0, 70, -128, 127);
    }

    /**
     * One byte in list 29, with the default and range supplied by the caller. The plain key passes
     * 31 in 0..31, and "trv3" passes 80 in 0..160.
     */
    private static ConfigurationParameter createDisplayContrast(int defaultValue, int minValue, int maxValue) throws NoSuchTypeConverterException{
        return new ConfigurationParameter("DISPLAY_CONTRAST", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 29, 0, 1, 0, defaultValue, minValue, maxValue);
    }

    /**
     * Float in one byte through DoubleToInteger(200.0, 0.0). The max used by callers, 1.0 × 200.0
     * = 200, stays under 255, and the range starts at 0.0.
     */
    private static ConfigurationParameter createPercentDoubleParameter(String parameterName, int listNumber, double defaultValue, double maxValue) throws NoSuchTypeConverterException{
        return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(), new DoubleToInteger(200.0, 0.0), 0, listNumber, 0, 1, 0, defaultValue, 0.0, maxValue);
    }

    /**
     * The values are 1 and 2, not 0 and 1. The default is modes[1] ("STUBS"); min is the first
     * name and max the last, so a mode appended to the arrays extends the range.
     */
    private static ConfigurationParameter createBusMode() throws NoSuchTypeConverterException {
        String[] modes = {"LOOP", "STUBS"};
        int[] values = {1, 2};
        return new ConfigurationParameter("BUS_MODE", LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(), new StringEnumToInteger(modes, values), 0, 36, 0, 1, 0, modes[1], modes[0], modes[modes.length-1]);
    }

    /**
     * Uses two bytes because 3000 exceeds one byte's 255. Default 3000 is also the top of
     * 650..3000.
     */
    private static ConfigurationParameter createSupplyCurrent() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("SUPPLY_CURRENT", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 37, 0, 2, 0, 3000, 650, 3000);
    }

    /**
     * 0x12 is 18, matching the "(27, 18)" noted at the call, with one byte of range 0..255.
     */
    private static ConfigurationParameter createAccessPointPrior(int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("ACCESSPOINT_PRIOR", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 27, 0x12, 0, 1, 0, defaultValue, 0, 255);
    }

    /**
     * The 127 given to AsciiStringToInteger also appears in the byte-count position. The caller
     * passes "" as default, min is "", and the max string is passed on unchanged.
     */
    private static ConfigurationParameter createUpdateServerUrl(String defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("UPDATE_SERVER_URL", LogicalType.STRING, PhysicalType.INTEGER, getRWIOOperations(), new AsciiStringToInteger(127), 27, 0x13, 0, 127, 0, defaultValue, "", "[0x00-0x7E]{127}");
    }

    /**
     * 0x93 is 147, matching "(27, 147)" at the call; one byte with the caller's default of 12.
     */
    private static ConfigurationParameter createUpdateServerRequestInterval(int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("UPDATE_SERVER_REQUEST_INTERVAL", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 27, 0x93, 0, 1, 0, defaultValue, 0, 255);
    }

    /**
     * Takes 2 bits from bit 6, so the four unit names fit 0..3. defaultIndex must be 0 to 3; the
     * calls pass 1, giving "S". The matching value field fills bits 0 to 5 of the same index.
     */
    private static ConfigurationParameter createLanRoutingTimeUnit(String parameterName, int parameterListIndex, int defaultIndex) throws NoSuchTypeConverterException {
        String[] enumStrings = {"100MS", "S", "M", "H"};
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(), new StringEnumToInteger(enumStrings), 27, parameterListIndex, 6, 0, 2, enumStrings[defaultIndex], "100MS", "H");
    }

    /**
     * 6 bits from bit 0, range 0..63. Together with the unit field at bits 6 and 7, it fills the
     * byte at the same index.
     */
    private static ConfigurationParameter createLanRoutingTimeValue(String parameterName, int parameterListIndex, int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 27, parameterListIndex, 0, 0, 6, defaultValue, 0, 63);
    }

    /**
     * A one-bit field typed as INTEGER rather than BOOLEAN, so its range is 0..1.
     */
    private static ConfigurationParameter createMulticastRoutingToHmipMac(String parameterName, int parameterListIndex, int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 27, parameterListIndex, 0, 0, 1, defaultValue, 0, 1);
    }
    /**
     * A full byte at the given index. The caller passes the default 0x21, which is 33.
     */
    private static ConfigurationParameter createMulticastRoutingApplicationFrameTypeFilter(String parameterName, int parameterListIndex, int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 27, parameterListIndex, 0, 1, 0, defaultValue, 0, 255);
    }

    /**
     * Only the IPv4-only combination builds a parameter. Any other pair, including both true or
     * both false, ends in the NoSuchTypeConverterException thrown below, which fillParameterList
     * passes on after the entries already put.
     */
    private static ConfigurationParameter createBackboneMulticastAddress(boolean ipv4Enabled, boolean ipv6Enabled) throws NoSuchTypeConverterException {
        String defaultValue = "";
        String minValue = "";
        String maxValue = "";
        ITypeConverter<?,?> converter = null;
        if(ipv4Enabled && !ipv6Enabled) {
            defaultValue = "239.255.0.1";
            minValue = "";
            maxValue = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
            converter = new IPv4StringToInteger();
        } else {
            throw new NoSuchTypeConverterException("IP Address converter");
        }
        // incomplete support only for ipv4 address (in list 0x1)
        return new ConfigurationParameter("BACKBONE_MULTICAST_ADDRESS", LogicalType.STRING, PhysicalType.INTEGER, getRWIOOperations(), converter, 27, 0x1, 0, 0x11, 0, defaultValue, minValue, maxValue);
    }

    /**
     * 2 bits from bit 6 of list 35, range 0..3. Callers pass 0b01 for the plain key and 0b00 for
     * "sm".
     */
    private static ConfigurationParameter createCyclicBidiInfoMsgDiscardFactor(int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("CYCLIC_BIDI_INFO_MSG_DISCARD_FACTOR", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 35, 6, 0, 2, defaultValue, 0, 3);
    }
    /**
     * 6 bits from bit 0 of list 35, range 0..63, leaving bits 6 and 7 to the discard factor.
     */
    private static ConfigurationParameter createCyclicBidiInfoMsgDiscardValue(int defaultValue) throws NoSuchTypeConverterException {
        return new ConfigurationParameter("CYCLIC_BIDI_INFO_MSG_DISCARD_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0, 35, 0, 0, 6, defaultValue, 0, 63);
    }

    /**
     * Maps "LEFT" to 0 and "RIGHT" to 2, skipping 1. defaultIndex must be 0 or 1, and the value
     * occupies one byte at the given index.
     */
    private static ConfigurationParameter createEtrvMountingOrientationParamter(String parameterName, int parameterListIndex, int defaultIndex) throws NoSuchTypeConverterException {
        String[] enumStrings = {"LEFT", "RIGHT"};
        int[] enumValues = {0, 2};
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(),
                new StringEnumToInteger(enumStrings, enumValues), 0, parameterListIndex, 0, 1, 0, enumStrings[defaultIndex], "LEFT", "RIGHT");
    }

    /**
     * Four orientation names map to 0..3 in one byte. defaultIndex 0, as passed, gives
     * "0_DEGREE_CW", and the range spans the first to the last name.
     */
    private static ConfigurationParameter createMountingOrientationParamter(String parameterName, int parameterListIndex, int defaultIndex) throws NoSuchTypeConverterException {
        String[] enumStrings = {"0_DEGREE_CW", "90_DEGREE_CW", "180_DEGREE_CW", "270_DEGREE_CW"};
        int[] enumValues = {0, 1, 2, 3};
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(),
                new StringEnumToInteger(enumStrings, enumValues), 0, parameterListIndex, 0, 1, 0, enumStrings[defaultIndex], enumStrings[0], enumStrings[enumStrings.length-1]);
    }

    /**
     * Splits bitLength into whole bytes and leftover bits, so 8 gives (1, 0), 4 gives (0, 4) and
     * 12 gives (1, 4). The default is picked by index, min is the first name and max is the last.
     * An empty array or an out-of-range index throws ArrayIndexOutOfBoundsException before the
     * constructor runs.
     */
    public static ConfigurationParameter createEnumeration(String parameterName,  int listNumber, int bitIndex, int bitLength, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException{
        return new ConfigurationParameter(
            parameterName,
            LogicalType.ENUM,
            PhysicalType.INTEGER,
            getRWIOOperations(),
            new StringEnumToInteger(enumStrings),
            0,
            listNumber,
            bitIndex,
            (bitLength/8),
            (bitLength %8),
            enumStrings[defaultValueIndex],
            enumStrings[0],
            enumStrings[enumStrings.length-1]
        );
    }

    /**
     * Same as the names-only form, except the StringEnumToInteger also receives enumValues.
     * Callers pass arrays of equal length in matching order, and the default, min and max are
     * still chosen from enumStrings.
     */
    public static ConfigurationParameter createEnumeration(String parameterName,  int listNumber, int bitIndex, int bitLength, String[] enumStrings, int[] enumValues, int defaultValueIndex) throws NoSuchTypeConverterException{
        return new ConfigurationParameter(
            parameterName,
            LogicalType.ENUM,
            PhysicalType.INTEGER,
            getRWIOOperations(),
            new StringEnumToInteger(enumStrings, enumValues),
            0,
            listNumber,
            bitIndex,
            (bitLength/8),
            (bitLength %8),
            enumStrings[defaultValueIndex],
            enumStrings[0],
            enumStrings[enumStrings.length-1]
        );
    }

    /**
     * One byte through DoubleToInteger(2.0, 0.0). The max used by the "sm" sensitivity, 100.0 ×
     * 2.0 = 200, stays under 255.
     */
    public static ConfigurationParameter createHalfPercentDoubleParameter(String parameterName, int listNumber, double defaultValue, double maxValue) throws NoSuchTypeConverterException{
        return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, getRWIOOperations(), new DoubleToInteger(2.0, 0.0), 0, listNumber, 0, 1, 0, defaultValue, 0.0, maxValue);
    }

    /**
     * Signed 8-bit field in list 43, like OVERTEMP_LEVEL, but with the narrower range -100..100
     * and default 0.
     */
    private static ConfigurationParameter createBacklightOffset() throws NoSuchTypeConverterException {
        return new ConfigurationParameter("BACKLIGHT_OFFSET", LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), new IntegerToSignedInteger(1.0,  0.0, 8), 0, 43, 0, 1, 0, 0, -100, 100);
    }
}
