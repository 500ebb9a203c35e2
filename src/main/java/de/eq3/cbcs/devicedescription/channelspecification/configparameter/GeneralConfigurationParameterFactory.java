/*
 * Builds the table of channel configuration parameter descriptions that other code looks up by
 * parameter name and an optional variant string. fillParameterList is the single entry point. It
 * fills a caller-supplied HashMap in place, calling three private bulk helpers at fixed points and
 * many small factories that each return one ConfigurationParameter. Every factory gives the
 * constructor the same layout: a leading 1 (or -1 for virtual read-only enums), a list number, a
 * starting bit index, a whole-byte count, a leftover-bit count, then default, minimum and maximum.
 * A converter from the typeconversion package, or null for plain integers and booleans, sits
 * between the displayed value and the stored integer. The class keeps no state, so the method can
 * be called again, and a later put with an equal key replaces the earlier entry.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.EpaperTextColor;
import de.eq3.cbcs.devicedescription.channelspecification.OpticalSignalBehaviour;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.Repetitions;
import de.eq3.cbcs.devicedescription.channelspecification.SignalAcoustic;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColor;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColorOpticalSignal;
import de.eq3.cbcs.devicedescription.channelspecification.SoundFile;
import de.eq3.cbcs.devicedescription.channelspecification.TextAlignment;
import de.eq3.cbcs.devicedescription.channelspecification.TextIcon;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.AsciiStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.NumericStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Creates general configuration parameters for channels.
 */
public class GeneralConfigurationParameterFactory extends AbstractParameterFactory {

	/**
	 * Fill the given configuration parameter list with general configuration parameters.
	 */
	public static void fillParameterList(HashMap<ParameterMapKey,ConfigurationParameter> configurationParameterList)
			throws NoSuchTypeConverterException {

		// Adds the unit/value duration pairs for lists 1, 23, 37, 38, 123 and 149 before anything
		// else. The helper mutates this same map rather than returning entries. If any
		// construction throws NoSuchTypeConverterException, the map keeps whatever was put before
		// the failure.
		GeneralConfigurationParameterFactory.createShortDuration(configurationParameterList);
		
		// The three names fill codes 0..2 of each 2-bit MSG_FOR_POS field. The default index
		// passed to createMsgForPos must stay below the array length, or the lookup throws
		// ArrayIndexOutOfBoundsException.
		String[] enumStrings = { "NO_MSG", "CLOSED", "OPEN" };
		
		// Positions A to D occupy bits 6, 4, 2 and 0 of list 2, two bits each, so the four fields
		// together fill one byte. For A, default index 2 selects "OPEN"; B's index 1 selects
		// "CLOSED".
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_A"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_A", 6, enumStrings, 2));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_B"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_B", 4, enumStrings, 1));
		
		// Positions C and D both default to index 0, "NO_MSG".
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_C"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_C", 2, enumStrings, 0));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_D"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_D", 0, enumStrings, 0));
		
		// With four names the 2-bit field uses all codes 0..3. The rhs keys share the plain
		// parameter names and differ only by the second ParameterMapKey argument.
		String[] rhsEnumStrings = { "NO_MSG", "CLOSED", "OPEN", "TILTED" };
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_A", "rhs"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_A", 6, rhsEnumStrings, 2));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_B", "rhs"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_B", 4, rhsEnumStrings, 1));
		
		// Default index 3 picks "TILTED" for position C, where the plain variant uses "NO_MSG".
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_C", "rhs"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_C", 2, rhsEnumStrings, 3));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_D", "rhs"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_D", 0, rhsEnumStrings, 0));
		
		// swd reuses the same bit layout with its own four names. A defaults to "WATERLEVEL", B to
		// "DRY", C to "MOISTURE" and D to "NO_MSG".
		String[] swdEnumStrings = { "NO_MSG", "DRY", "WATERLEVEL", "MOISTURE" };
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_A", "swd"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_A", 6, swdEnumStrings, 2));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_B", "swd"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_B", 4, swdEnumStrings, 1));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_C", "swd"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_C", 2, swdEnumStrings, 3));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_D", "swd"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_D", 0, swdEnumStrings, 0));
		
		// Only positions A and B are defined for dls, with defaults "UNLOCKED" (index 2) and
		// "LOCKED" (index 1).
		String[] dlsEnumString = { "NO_MSG", "LOCKED", "UNLOCKED" };
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_A", "dls"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_A", 6, dlsEnumString, 2));
		
		configurationParameterList.put(new ParameterMapKey("MSG_FOR_POS_B", "dls"),
				GeneralConfigurationParameterFactory
						.createMsgForPos("MSG_FOR_POS_B", 4, dlsEnumString, 1));
		
		// The LONG_PRESS_TIME variants differ only in default and maximum. With the converter
		// factor 10, the plain default 0.4 gives 0.4 × 10 = 4, and the maximum 25.5 gives 255, the
		// top of the one-byte field in list 21.
		configurationParameterList.put(new ParameterMapKey("LONG_PRESS_TIME"),
				createLongPressTime(0.4, 25.5));
		
		// "fourS" defaults to 4.0, which is raw 40 under factor 10; "disabled" below defaults to
		// 0.
		configurationParameterList.put(new ParameterMapKey("LONG_PRESS_TIME", "fourS"),
				createLongPressTime(4, 25.5));
		
		configurationParameterList.put(new ParameterMapKey("LONG_PRESS_TIME", "disabled"),
				createLongPressTime(0, 25.5));
		
		// Double-press time defaults to 0 with the same 25.5 limit; the "max6s" variant further
		// down caps it at 6.
		configurationParameterList.put(new ParameterMapKey("DBL_PRESS_TIME"),
				createDoublePressTime(25.5));
		
		// Four bits from bit index 4 of list 29, range 0..15. The plain variant defaults to 1,
		// smi55-2 to 4 and sci (below) to 0.
		configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_NUMBER"),
				create4bitInteger("EVENT_FILTER_NUMBER", 29, 4, 1));
		
		configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_NUMBER", "smi55-2"),
				create4bitInteger("EVENT_FILTER_NUMBER", 29, 4, 4));
		
		// The period shares list 29 with EVENT_FILTER_NUMBER and uses bits 0..3. With factor 2 the
		// maximum 7.5 is raw 15 and the plain default 1.0 is raw 2; smo's 1.5 is raw 3.
		configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_PERIOD"),
				createEventFilterPeriod(1.0));
		
		configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_PERIOD", "smo"),
				createEventFilterPeriod(1.5));
		
		// sam uses the two-argument overload to raise the minimum to 0.5 (raw 1), with default 3.0
		// (raw 6).
		configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_PERIOD", "sam"),
				createEventFilterPeriod(3.0, 0.5));
		
		configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_NUMBER", "sci"),
				create4bitInteger("EVENT_FILTER_NUMBER", 29, 4, 0));
		
		configurationParameterList.put(new ParameterMapKey("EVENT_FILTER_PERIOD", "sci"),
				createEventFilterPeriod(0));
		
		// List 30 is split three ways: BRIGHTNESS_FILTER in bits 4..7, CAPTURE_WITHIN_INTERVAL in
		// bit 3 and MIN_INTERVAL in bits 0..2, which is four plus one plus three bits.
		configurationParameterList.put(new ParameterMapKey("BRIGHTNESS_FILTER"),
				create4bitInteger("BRIGHTNESS_FILTER", 30, 4, 7));
		
		configurationParameterList.put(new ParameterMapKey("CAPTURE_WITHIN_INTERVAL"),
				createBoolean("CAPTURE_WITHIN_INTERVAL", 30, 3, false));
		
		configurationParameterList.put(new ParameterMapKey("CAPTURE_WITHIN_INTERVAL", "on"),
				createBoolean("CAPTURE_WITHIN_INTERVAL", 30, 3, true));
		
		configurationParameterList.put(new ParameterMapKey("MIN_INTERVAL"),
				create3bitInteger("MIN_INTERVAL", 30, 0, 4));
		
		// Four names exactly fill the 2-bit field at bits 6..7 of list 31; default index 2 is
		// "60Min".
		String[] atcAdaptionIntervalStrings = { "15Min", "30Min", "60Min", "120Min" };
		configurationParameterList.put(new ParameterMapKey("ATC_ADAPTION_INTERVAL"),
				createEnumeration("ATC_ADAPTION_INTERVAL", 31, 6, 2, atcAdaptionIntervalStrings, 2));
		
		// List 31 is shared by four fields: ATC_ADAPTION_INTERVAL in bits 6..7, ATC_MODE in bit 5,
		// MOTION_ACTIVE_TIME in bits 2..4 and PIR_OPERATION_MODE in bits 0..1. ATC_MODE defaults
		// to "ATC_OFF".
		String[] atcActiveModeStrings = { "ATC_OFF", "ATC_ON" };
		configurationParameterList.put(new ParameterMapKey("ATC_MODE"),
				createEnumeration("ATC_MODE", 31, 5, 1, atcActiveModeStrings, 0));
		
		configurationParameterList.put(new ParameterMapKey("MOTION_ACTIVE_TIME"),
				create3bitInteger("MOTION_ACTIVE_TIME", 31, 2, 4));
		
		// createPirOperationMode takes an index into PirOperationMode.getNames(). The "inactive"
		// variant passes 2, which needs at least three names there.
		configurationParameterList.put(new ParameterMapKey("PIR_OPERATION_MODE"),
				createPirOperationMode(0));
		
		configurationParameterList.put(new ParameterMapKey("PIR_OPERATION_MODE", "inactive"),
				createPirOperationMode(2));
		
		// PIR_SENSITIVITY uses the whole byte of list 33 with range 0..255; only the default
		// differs between variants (24, 25 and 125).
		configurationParameterList.put(new ParameterMapKey("PIR_SENSITIVITY"),
				create8bitInteger("PIR_SENSITIVITY", 33, 24));
		
		configurationParameterList.put(new ParameterMapKey("PIR_SENSITIVITY", "spi"),
				create8bitInteger("PIR_SENSITIVITY", 33, 25)); 
		
		configurationParameterList.put(new ParameterMapKey("PIR_SENSITIVITY", "smi55-2"),
				create8bitInteger("PIR_SENSITIVITY", 33, 125)); 
		
		// Every CHANNEL_OPERATION_MODE variant addresses the full byte of list 34: bit 0 and
		// length 8, which splits into one byte and zero extra bits. The variant in the map key
		// selects which name set a channel gets.
		String[] drdChannelOperationModeStrings = { "OFF", "ON" };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "drd"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, drdChannelOperationModeStrings, 1));
		
		// The drd, dimmer and trv variants hand the converter only names. The later variants add
		// value arrays, so names can map to codes that are not consecutive.
		String[] dimmerChannelOperationModeStrings = { "OFF", "ON", "ON_LED" };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "dimmer"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, dimmerChannelOperationModeStrings, 1));
		
		String[] trvChannelOperationModeStrings = { "NORMAL_MODE", "SILENT_MODE" };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "trv"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, trvChannelOperationModeStrings, 0));
		
		// The value array pairs with the names by position, so "FLAT_DECT" is stored as 3, not 2.
		// The minimum and maximum come from the first and last names, "OFF" and "FLAT_DECT", not
		// from the numeric codes.
		String[] samChannelOperationModeStrings = { "OFF", "ANY_MOTION", "FLAT_DECT" };
		int[] samChannelOperationModeValues = { 0, 1, 3 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "sam"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, samChannelOperationModeStrings, samChannelOperationModeValues, 1));
		
		// Same pattern with four modes; "TILT_DETECTION" is code 6.
		String[] stvChannelOperationModeStrings = { "OFF", "ANY_MOTION", "FLAT_DECT", "TILT_DETECTION" };
		int[] stvChannelOperationModeValues 	= { 0, 1, 3, 6};
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "stv"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, stvChannelOperationModeStrings, stvChannelOperationModeValues, 1));
		
		String[] spdrDirChannelOperationModeStrings = { "OFF", "PASSAGE_DETECTION" };
		int[] spdrDirChannelOperationModeValues = { 0, 1};
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "spdr-dir"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, spdrDirChannelOperationModeStrings, spdrDirChannelOperationModeValues, 1));
		
		String[] spdrCntChannelOperationModeStrings = { "OFF", "PASSAGE_COUNTER_DETECTION_LR", "PASSAGE_COUNTER_DETECTION_L",
		 "PASSAGE_COUNTER_DETECTION_R", "PASSAGE_COUNTER_DELTA_LR",
		 "PASSAGE_COUNTER_DELTA_L", "PASSAGE_COUNTER_DELTA_R" };
		int[] spdrCntChannelOperationModeValues 	= { 0, 1, 2, 3, 4, 5, 6};
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "spdr-cnt"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, spdrCntChannelOperationModeStrings, spdrCntChannelOperationModeValues, 1));
		
		// The mod_rc8 arrays are passed a second time for generic_input, so both keys get equal
		// but separate parameter objects.
		String[] modRc8ChannelOperationModeStrings = { "INACTIVE", "KEY_BEHAVIOR", "SWITCH_BEHAVIOR",
			    "BINARY_BEHAVIOR" }; 
		int[] modRc8ChannelOperationModeValues = {0, 1, 2, 3};
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "mod_rc8"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, modRc8ChannelOperationModeStrings, modRc8ChannelOperationModeValues, 1));
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "generic_input"), // same as mod_rc8
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, modRc8ChannelOperationModeStrings, modRc8ChannelOperationModeValues, 1));
		
		// key_switch uses the first three mod_rc8 names with codes 0..2 and defaults to
		// "KEY_BEHAVIOR".
		String[] keySwitchChannelOperationModeStrings = { "INACTIVE", "KEY_BEHAVIOR", "SWITCH_BEHAVIOR" };
		int[] keySwitchChannelOperationModeValues = { 0, 1, 2 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "key_switch"), // key and switch
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, keySwitchChannelOperationModeStrings, keySwitchChannelOperationModeValues, 1));
		
		// swo_wind defaults to index 0, "WIND_GUST_DIRECT".
		String[] swoWindChannelOperationModeStrings = { "WIND_GUST_DIRECT", "WIND_GUST_FORECAST" };
		int[] swoWindChannelOperationModeValues = { 0, 1 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "swo_wind"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, swoWindChannelOperationModeStrings, swoWindChannelOperationModeValues, 0));
		
		// blind and blind_default share names and codes and differ only in the default index: 0
		// ("SHUTTER") versus 1 ("BLIND").
		String[] blindChannelOperationModeStrings = { "SHUTTER", "BLIND" };
		int[] blindChannelOperationModeValues = { 0, 1 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "blind"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, blindChannelOperationModeStrings, blindChannelOperationModeValues, 0));
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "blind_default"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, blindChannelOperationModeStrings, blindChannelOperationModeValues,1));

		// key_level differs from key only in the second code: "LEVEL_KEY_BEHAVIOR" is stored as 4.
		String[] keyChannelOperationModeStrings = { "INACTIVE", "KEY_BEHAVIOR" };
		int[] keyChannelOperationModeValues = { 0, 1 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "key"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, keyChannelOperationModeStrings, keyChannelOperationModeValues, 1));

		String[] keyLevelChannelOperationModeStrings = { "INACTIVE", "LEVEL_KEY_BEHAVIOR" };
		int[] keyLevelChannelOperationModeValues = { 0, 4 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "key_level"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, keyLevelChannelOperationModeStrings, keyLevelChannelOperationModeValues, 1));
		
		String[] energyMeterChannelOperationModeStrings = { "CONSUMPTION_MEASURING", "INJECTION_MEASURING" };
		int[] energyMeterChannelOperationModeValues = { 0, 1 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "energyMeter"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, energyMeterChannelOperationModeStrings, energyMeterChannelOperationModeValues, 0));
		
		// Eight names with codes 0..7; default index 7 selects "PYRO_1_2_3", whose code is also 7.
		String[] virtualMotionChannelOperationModeStrings = {"INACTIVE", "PYRO_1", "PYRO_2", "PYRO_1_2", "PYRO_3", "PYRO_1_3", "PYRO_2_3", "PYRO_1_2_3"};
		int[] virtualMotionChannelOperationModeValues = {0, 1, 2, 3, 4, 5, 6, 7};
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "virtual_motion"), // virtual motion channel
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, virtualMotionChannelOperationModeStrings, virtualMotionChannelOperationModeValues, 7));
		
		// The same six names back two variants in the byte of list 35. sam defaults to index 2,
		// "SENSOR_RANGE_4G"; stv defaults to index 3, "SENSOR_RANGE_2G".
		String[] samSensorSensitivityStrings = { "SENSOR_RANGE_16G", "SENSOR_RANGE_8G", "SENSOR_RANGE_4G", "SENSOR_RANGE_2G", "SENSOR_RANGE_2G_PLUS_SENS", "SENSOR_RANGE_2G_2PLUS_SENSE" };
		configurationParameterList.put(new ParameterMapKey("SENSOR_SENSITIVITY", "sam"),
				createEnumeration("SENSOR_SENSITIVITY", 35, 0, 8, samSensorSensitivityStrings, 2));
		
		configurationParameterList.put(new ParameterMapKey("SENSOR_SENSITIVITY", "stv"),
				createEnumeration("SENSOR_SENSITIVITY", 35, 0, 8, samSensorSensitivityStrings, 3));
		
		// sprd reads the same byte of list 35 as a half-percent value instead of an enum: the
		// default 50.0 is raw 100 and the maximum 100.0 is raw 200.
		configurationParameterList.put(new ParameterMapKey("SENSOR_SENSITIVITY", "sprd"),
				createHalfPercentDoubleParameter("SENSOR_SENSITIVITY", 35, 50.0, 100.0));

		// Seven names fit a 4-bit field. The two sound types share list 36 as bits 4..7 and 0..3,
		// with defaults "SOUND_NO_SOUND" and "SOUND_SHORT".
		String[] notificationSoundTypeStrings = { "SOUND_NO_SOUND", "SOUND_SHORT", "SOUND_SHORT_SHORT", "SOUND_LONG", "SOUND_LONG_SHORT", "SOUND_LONG_LONG", "SOUND_LONG_SHORT_SHORT" };
		configurationParameterList.put(new ParameterMapKey("NOTIFICATION_SOUND_TYPE_HIGH_TO_LOW"),
				createEnumeration("NOTIFICATION_SOUND_TYPE_HIGH_TO_LOW", 36, 4, 4, notificationSoundTypeStrings, 0));
		configurationParameterList.put(new ParameterMapKey("NOTIFICATION_SOUND_TYPE_LOW_TO_HIGH"),
				createEnumeration("NOTIFICATION_SOUND_TYPE_LOW_TO_HIGH", 36, 0, 4, notificationSoundTypeStrings, 1));
		
		// The five-argument create8bitInteger sets default, minimum and maximum. sam defaults to
		// 20 in 10..45, swd to 10 in 10..45 and stv to 20 in 1..90.
		configurationParameterList.put(new ParameterMapKey("TRIGGER_ANGLE", "sam"),
				create8bitInteger("TRIGGER_ANGLE", 39, 20, 10, 45));
		
		configurationParameterList.put(new ParameterMapKey("TRIGGER_ANGLE", "swd"),
				create8bitInteger("TRIGGER_ANGLE", 39, 10, 10, 45));
		
		configurationParameterList.put(new ParameterMapKey("TRIGGER_ANGLE", "stv"),
				create8bitInteger("TRIGGER_ANGLE", 39, 20, 1, 90));
		
		// The second angle and the hysteresis use their own full bytes, lists 44 and 45.
		configurationParameterList.put(new ParameterMapKey("TRIGGER_ANGLE_2", "stv"),
				create8bitInteger("TRIGGER_ANGLE_2", 44, 75, 1, 90));
		
		configurationParameterList.put(new ParameterMapKey("TRIGGER_ANGLE_HYSTERESIS"),
				create8bitInteger("TRIGGER_ANGLE_HYSTERESIS", 45, 2, 1, 180));
		
		configurationParameterList.put(new ParameterMapKey("CONTACT_BOOST"),
				createBoolean("CONTACT_BOOST", 40, 0, false));
		// FALLBACK_MODE takes bits 6..7 of list 48 and FALLBACK_DELAY takes bits 0..5 with range
		// 0..63. The mode's default index 2 is "AUTARKIC".
		configurationParameterList.put(new ParameterMapKey("FALLBACK_MODE"),
				createEnumeration("FALLBACK_MODE", 48, 6, 2, new String[]{"PERMANENT_OFF", "PERMANENT_ON", "AUTARKIC"}, 2));
		configurationParameterList.put(new ParameterMapKey("FALLBACK_DELAY"),
				create6bitInteger("FALLBACK_DELAY", 48, 0, 0));
		// OVERTEMP_LEVEL and FUSE_DELAY come from dedicated factories for lists 50 and 51, because
		// they need a signed converter and a factor-100 converter.
		configurationParameterList.put(new ParameterMapKey("OVERTEMP_LEVEL"),
				createOvertempLevel());
		configurationParameterList.put(new ParameterMapKey("FUSE_DELAY"),
				createFuseDelay());
		
		// getNames(3) and getValues(3) supply the names and codes for two 4-bit fields in list 52:
		// TEXT_COLOR in bits 4..7 and TEXT_BACKGROUND_COLOR in bits 0..3.
		String[] textColorStrings = EpaperTextColor.getNames(3);
		int[] textColorValues = EpaperTextColor.getValues(3);
		configurationParameterList.put(new ParameterMapKey("TEXT_COLOR", "epaper"), 
				createEnumeration("TEXT_COLOR", 52, 4, 4, textColorStrings, textColorValues, 1));
		configurationParameterList.put(new ParameterMapKey("TEXT_BACKGROUND_COLOR", "epaper"),
				createEnumeration("TEXT_BACKGROUND_COLOR", 52, 0, 4, textColorStrings, textColorValues, 0));
		
		String[] textDuoColorStrings = EpaperTextColor.getNames(2);
		int[] textDuoColorValues = EpaperTextColor.getValues(2);
		configurationParameterList.put(new ParameterMapKey("TEXT_COLOR", "epaper_duocolor"), 
				createEnumeration("TEXT_COLOR", 52, 4, 4, textDuoColorStrings, textColorValues, 1));
		configurationParameterList.put(new ParameterMapKey("TEXT_BACKGROUND_COLOR", "epaper_duocolor"),
				createEnumeration("TEXT_BACKGROUND_COLOR", 52, 0, 4, textDuoColorStrings, textDuoColorValues, 0));
		
		// TEXT_ICON takes 5 bits from index 3 and TEXT_ALIGNMENT takes 2 bits from index 1, both
		// in list 53.
		String[] textIconStrings = TextIcon.getNames();
		int[] textIconValues = TextIcon.getValues();
		configurationParameterList.put(new ParameterMapKey("TEXT_ICON"),
				createEnumeration("TEXT_ICON", 53, 3, 5, textIconStrings, textIconValues, 0));
		
		String[] textAlignmentStrings = TextAlignment.getNames();
		int[] textAlignmentValues = TextAlignment.getValues();
		configurationParameterList.put(new ParameterMapKey("TEXT_ALIGNMENT"),
				createEnumeration("TEXT_ALIGNMENT", 53, 1, 2, textAlignmentStrings, textAlignmentValues, 1));
		
		// Each TEXT variant is the same 16-byte ASCII field in list 54; only the default string
		// differs.
		configurationParameterList.put(new ParameterMapKey("TEXT"),
				createText("default"));
		configurationParameterList.put(new ParameterMapKey("TEXT", "ch1"),
				createText("Kanal 1"));
		configurationParameterList.put(new ParameterMapKey("TEXT", "ch2"),
				createText("Kanal 2"));
		
		
		// Each ABORT_EVENT_SENDING_CHANNELS default is a bit mask with one bit per channel.
		// "2channels_2" sets bit 1 (value 2) and "2channels_pair" sets both bits (value 3). The
		// maximum is the mask of all channels: 3 for two channels and 7 for three.
		configurationParameterList.put(new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "1channel_1"),
				create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 1, 0, 1));
		
		configurationParameterList.put(new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "2channels_1"),
				create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 1, 0, 3));
		
		configurationParameterList.put(new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "2channels_2"),
				create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 2, 0, 3));
		
		configurationParameterList.put(new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "2channels_pair"),
				create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 3, 0, 3));
		
		// "3channels_first_pair" sets bits 0 and 1 (value 3); "3channels_3" below sets bit 2
		// (value 4).
		configurationParameterList.put(new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "3channels_first_pair"),
				create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 3, 0, 7));
		
		configurationParameterList.put(new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "3channels_3"),
				create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 4, 0, 7));
		
		// Channel i+1 gets the default 1 << i, so "6channels_4" defaults to 8. The maximum 63 has
		// all six bits set.
		for (int i = 0; i < 6; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "6channels_" + (i + 1)),
					create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 1 << i, 0, 63));
		}
		
		// The eight-channel masks fill the whole byte at 77; channel 8 defaults to 1 << 7 = 128,
		// and the maximum 255 covers all eight bits.
		for (int i = 0; i < 8; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "8channels_" + (i + 1)),
					create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 1 << i, 0, 255));
		}
		// Each pair default is 3 shifted by two bits per pair. Pair 3 (i = 2) gives 3 << 4 = 48,
		// which is bits 4 and 5.
		for (int i = 0; i < 4; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "8channels_pair" + (i + 1)),
					create8bitInteger("ABORT_EVENT_SENDING_CHANNELS", 77, 3 << (i*2), 0, 255));
		}
		
		// Wider masks start at lower list numbers. The start plus the byte count is 78 for each
		// width: 72+6, 74+4, 76+2 and 77+1.
		for (int i = 0; i < 16; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "16channels_" + (i + 1)),
					create16bitInteger("ABORT_EVENT_SENDING_CHANNELS", 76, 1 << i, 0, 65535));
		}
		
		// 1L keeps the shift in long arithmetic. An int 1 << 31 is negative, and an int shift by
		// 32 or more wraps around, which would corrupt the 32- and 48-channel defaults.
		for (int i = 0; i < 32; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "32channels_" + (i + 1)),
					create32bitLong("ABORT_EVENT_SENDING_CHANNELS", 74, 1L << i, 0l, 0xFFFFFFFFl));
		}
		
		// Forty-eight channels use a 6-byte field typed LONG; its maximum 0xFFFFFFFFFFFF has all
		// 48 bits set.
		for (int i = 0; i < 48; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "48channels_" + (i + 1)),
					create48bitLong("ABORT_EVENT_SENDING_CHANNELS", 72, 1L << i, 0l, 0xFFFFFFFFFFFFl));
		}

		for (int i = 0; i < 41; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "41channels_" + (i + 1)),
					create48bitLong("ABORT_EVENT_SENDING_CHANNELS", 72, 1L << i, 0l, 0x1FFFFFFFFFFFl));
		}

		// The 47-channel maximum 0x7FFFFFFFFFFF has the low 47 bits set.
		for (int i = 0; i < 47; i++) {
			configurationParameterList.put(
					new ParameterMapKey("ABORT_EVENT_SENDING_CHANNELS", "47channels_" + (i + 1)),
					create48bitLong("ABORT_EVENT_SENDING_CHANNELS", 72, 1L << i, 0l, 0x7FFFFFFFFFFFl));
		}

		// The fwi variant caps the 3-byte field at 2097151, which is 21 bits all set. The plain
		// variant falls back to 0x00FFFFFF through the three-argument create24bitInteger.
		configurationParameterList.put(new ParameterMapKey("INPUT_SELECT_FIELD", "fwi"),
				create24bitInteger("INPUT_SELECT_FIELD", 79, 0, 2097151));
		
		configurationParameterList.put(new ParameterMapKey("INPUT_SELECT_FIELD"), // default 
				create24bitInteger("INPUT_SELECT_FIELD", 79, 0));

		// List 120 holds a 2-bit exponent at bit index 6 and a 14-bit value starting at index 0.
		// The value's maximum 0x3FEF (16367) sits below the 14-bit ceiling 0x3FFF; exponent_two
		// only changes the exponent default from 1 to 2.
		configurationParameterList.put(new ParameterMapKey("BRIGHTNESS_THRESHOLD_EXP"),
				create2bitInteger("BRIGHTNESS_THRESHOLD_EXP", 120, 6, 1));
		configurationParameterList.put(new ParameterMapKey("BRIGHTNESS_THRESHOLD_EXP", "exponent_two"),
				create2bitInteger("BRIGHTNESS_THRESHOLD_EXP", 120, 6, 2));
		configurationParameterList.put(new ParameterMapKey("BRIGHTNESS_THRESHOLD_VAL"),
				create14bitInteger("BRIGHTNESS_THRESHOLD_VAL", 120, 0, 1000, 0x3FEF));
		configurationParameterList.put(new ParameterMapKey("BRIGHTNESS_THRESHOLD_VAL", "swo"),
				create14bitInteger("BRIGHTNESS_THRESHOLD_VAL", 120, 0, 3500, 0x3FEF));
		
		// AVERAGING defaults to 5 in 0..255; the switch variant narrows it to 1..16 with the same
		// default.
		configurationParameterList.put(new ParameterMapKey("AVERAGING"),
				create8bitInteger("AVERAGING", 122, 5));
		configurationParameterList.put(new ParameterMapKey("AVERAGING", "switch"),
				create8bitInteger("AVERAGING", 122, 5, 1, 16));

		// The TX threshold power fills three bytes of list 124 through a factor-100 converter.
		configurationParameterList.put(new ParameterMapKey("TX_THRESHOLD_POWER"),
				createTxTresholdPower());

		// The four condition flags occupy bits 3 to 0 of list 132, all off by default.
		configurationParameterList.put(new ParameterMapKey("COND_TX_CYCLIC_ABOVE"),
				createBoolean("COND_TX_CYCLIC_ABOVE", 132, 3, false));

		configurationParameterList.put(new ParameterMapKey("COND_TX_CYCLIC_BELOW"),
				createBoolean("COND_TX_CYCLIC_BELOW", 132, 2, false));

		configurationParameterList.put(new ParameterMapKey("COND_TX_RISING"),
				createBoolean("COND_TX_RISING", 132, 1, false));

		configurationParameterList.put(new ParameterMapKey("COND_TX_FALLING"),
				createBoolean("COND_TX_FALLING", 132, 0, false));
		
		// ste turns the rising and falling flags on by default; the cyclic flags keep their plain
		// entries.
		configurationParameterList.put(new ParameterMapKey("COND_TX_RISING", "ste"),
				createBoolean("COND_TX_RISING", 132, 1, true));

		configurationParameterList.put(new ParameterMapKey("COND_TX_FALLING", "ste"),
				createBoolean("COND_TX_FALLING", 132, 0, true));

		// The decision values take full bytes at 133 and 134; spdr changes only the defaults, to
		// 76 and 82.
		configurationParameterList.put(new ParameterMapKey("COND_TX_DECISION_ABOVE"),
				create8bitInteger("COND_TX_DECISION_ABOVE", 133, 200));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_DECISION_ABOVE", "spdr"),
				create8bitInteger("COND_TX_DECISION_ABOVE", 133, 76));

		configurationParameterList.put(new ParameterMapKey("COND_TX_DECISION_BELOW"),
				create8bitInteger("COND_TX_DECISION_BELOW", 134, 0));

		configurationParameterList.put(new ParameterMapKey("COND_TX_DECISION_BELOW", "spdr"),
				create8bitInteger("COND_TX_DECISION_BELOW", 134, 82));

		// The 3-byte thresholds start at 135 (HI) and 139 (LO). Narrower variants move their start
		// so that the start plus the byte count stays 138 for HI and 142 for LO: 16-bit ones start
		// at 136 and 140, 8-bit ones at 137 and 141.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI"),
				create24bitInteger("COND_TX_THRESHOLD_HI", 135, 10000));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 1000));
		
		// The four-argument create24bitInteger fixes 0 as the minimum and takes the maximum last;
		// spdr defaults to 125 with a cap of 1000.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "spdr"),
				create24bitInteger("COND_TX_THRESHOLD_HI", 135, 125, 1000));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "spdr"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 125, 1000));
		
		// sm keeps the default LO layout but raises the default to 1000 and caps it at 60000.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "sm"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 1000, 60000));

		// create24bitDouble takes default, then maximum, then minimum, then factor. Here that is
		// default 100.0, maximum 100000.0, minimum 0 and factor 100; the constructor receives them
		// as default, minimum, maximum.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "motionSensorHighRes"),
				create24bitDouble("COND_TX_THRESHOLD_LO", 139, 100.0, 100000.0, 0, 100));
		
		// stho-t allows negative values down to -20.0 with factor 10, so the signed 24-bit
		// converter covers raw values down to -20.0 × 10 = -200.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "stho-t"),
				create24bitDouble("COND_TX_THRESHOLD_HI", 135, 27.0, 80.0, -20.0, 10.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "stho-t"),
				create24bitDouble("COND_TX_THRESHOLD_LO", 139, 26.0, 80.0, -20.0, 10.0));
		
		// stho-h stays an unconverted 24-bit integer capped at 100, with defaults 80 for HI and 70
		// for LO.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "stho-h"),
				create24bitInteger("COND_TX_THRESHOLD_HI", 135, 80, 100));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "stho-h"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 70, 100));
		
		// For slo2, the maximum 83865.6 times factor 100 is 8386560, within the signed 24-bit
		// limit of 8388607. slo3 below uses the same range with larger defaults.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "slo2"),
				create24bitDouble("COND_TX_THRESHOLD_HI", 135, 10.0, 83865.6, 0, 100));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "slo2"),
				create24bitDouble("COND_TX_THRESHOLD_LO", 139, 1.0, 83865.6, 0, 100));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "slo3"),
				create24bitDouble("COND_TX_THRESHOLD_HI", 135, 50.0, 83865.6, 0, 100));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "slo3"),
				create24bitDouble("COND_TX_THRESHOLD_LO", 139, 5.0, 83865.6, 0, 100));
		
		// createDoubleCondition orders its doubles differently from create24bitDouble: factor
		// first, then default, minimum and maximum. swo_wind_speed uses factor 10, default 20.0
		// and range 0..200.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "swo_wind_speed"),
				createDoubleCondition("COND_TX_THRESHOLD_HI", 135, 10.0, 20.0, 0.0, 200.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "swo_wind_speed"),
				createDoubleCondition("COND_TX_THRESHOLD_LO", 139, 10.0, 10.0, 0.0, 200.0));
		
		// swo_temp allows -20.0..55.0 with factor 10; HI defaults to 30.0 and LO to 5.0.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "swo_temp"),
				createDoubleCondition("COND_TX_THRESHOLD_HI", 135, 10.0, 30.0, -20.0, 55.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "swo_temp"),
				createDoubleCondition("COND_TX_THRESHOLD_LO", 139, 10.0, 5.0, -20.0, 55.0));

		// swo_hum needs no converter: plain 24-bit integers capped at 99, with defaults 70 and 40.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "swo_hum"),
				create24bitInteger("COND_TX_THRESHOLD_HI", 135, 70, 99));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "swo_hum"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 40, 99));
		
		// The brightness variants differ only in factor: 10 for swo_brightness and 100 for the
		// hundredths variant, both with range 0..100000.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "swo_brightness"),
				createDoubleCondition("COND_TX_THRESHOLD_HI", 135, 10.0, 1000.0, 0.0, 100000.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "swo_brightness"),
				createDoubleCondition("COND_TX_THRESHOLD_LO", 139, 10.0, 100.0, 0.0, 100000.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "swo_brightness_hundredths"),
				createDoubleCondition("COND_TX_THRESHOLD_HI", 135, 100.0, 1000.0, 0.0, 100000.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "swo_brightness_hundredths"),
				createDoubleCondition("COND_TX_THRESHOLD_LO", 139, 100.0, 100.0, 0.0, 100000.0));
		
		// swo_rain defines only a HI threshold, with default 2.5 and factor 10.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "swo_rain"),
				createDoubleCondition("COND_TX_THRESHOLD_HI", 135, 10.0, 2.5, 0.0, 1638.0));
		
		// With factor 0.4, the maximum 355.0 corresponds to 355 × 0.4 = 142 and the HI default
		// 90.0 to 36.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "swo_wind_dir"),
				createDoubleCondition("COND_TX_THRESHOLD_HI", 135, 0.4, 90.0, 0.0, 355.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "swo_wind_dir"),
				createDoubleCondition("COND_TX_THRESHOLD_LO", 139, 0.4, 0.0, 0.0, 355.0));
		
		// mio16 uses default 10.0 for HI and 0.0 for LO, with range 0..12 and factor 100.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "mio16"),
				create24bitDouble("COND_TX_THRESHOLD_HI", 135, 10.0, 12.0, 0.0, 100.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "mio16"),
				create24bitDouble("COND_TX_THRESHOLD_LO", 139, 0.0, 12.0, 0.0, 100.0));
		
		// The ste channel variants use the 16-bit signed form at 136 and 140. The range
		// -50.0..110.0 with factor 10 becomes raw -500..1100.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "ste_channel_1"),
				create16bitDouble("COND_TX_THRESHOLD_HI", 136, 30.0, 110.0, -50.0, 10.0));

		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "ste_channel_1"),
				create16bitDouble("COND_TX_THRESHOLD_LO", 140, 25.0, 110.0, -50.0, 10.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "ste_channel_2"),
				create16bitDouble("COND_TX_THRESHOLD_HI", 136, 10.0, 110.0, -50.0, 10.0));

		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "ste_channel_2"),
				create16bitDouble("COND_TX_THRESHOLD_LO", 140, 5.0, 110.0, -50.0, 10.0));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "ste_channel_3"),
				create16bitDouble("COND_TX_THRESHOLD_HI", 136, 5.0, 110.0, -50.0, 10.0));

		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "ste_channel_3"),
				create16bitDouble("COND_TX_THRESHOLD_LO", 140, -5.0, 110.0, -50.0, 10.0));
		
		// The sfd pairs use factor 10 and range 0..1000; only the defaults differ between sfd_1
		// and sfd_2.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "sfd_1"),
				create24bitDouble("COND_TX_THRESHOLD_HI", 135, 35.5, 1000.0, 0.0, 10.0)); 

		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "sfd_1"),
				create24bitDouble("COND_TX_THRESHOLD_LO", 139, 12.0, 1000.0, 0.0, 10.0)); 
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "sfd_2"),
				create24bitDouble("COND_TX_THRESHOLD_HI", 135, 155.0, 1000.0, 0.0, 10.0)); 

		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "sfd_2"),
				create24bitDouble("COND_TX_THRESHOLD_LO", 139, 55.0, 1000.0, 0.0, 10.0)); 
		
		// The voc and nox thresholds are single bytes at 137 and 141 with range 0..250.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "voc"),
				create8bitInteger("COND_TX_THRESHOLD_HI", 137, 100, 0, 250)); 
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "voc"),
				create8bitInteger("COND_TX_THRESHOLD_LO", 141, 50, 0, 250));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "nox"),
				create8bitInteger("COND_TX_THRESHOLD_HI", 137, 50, 0, 250)); 
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "nox"),
				create8bitInteger("COND_TX_THRESHOLD_LO", 141, 12, 0, 250));

		// The high-resolution duration pairs are added here, between the threshold block and the
		// power-up jump target, into the same map.
		GeneralConfigurationParameterFactory.createShortHighResolutionDuration(configurationParameterList);

		// The plain POWERUP_JUMPTARGET is a raw byte in list 145. The enum variants below describe
		// the same byte through createPowerUpJt.
		configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET"),
				create8bitInteger("POWERUP_JUMPTARGET", 145, 0));
		
		// All the jump-target name and value arrays are fetched before any put. Each
		// createPowerUpJt call indexes its names array with the default index, so even index 0
		// needs a non-empty array.
		String[] powerUpJTSwitchStrings = PowerUpJumpTarget.getSwitchNames();
		int[] powerUpJTSwitchValues = PowerUpJumpTarget.getSwitchValues();
		String[] powerUpJTDimmerStrings = PowerUpJumpTarget.getDimmerNames();
		int[] powerUpJTDimmerValues = PowerUpJumpTarget.getDimmerValues();
		String[] powerUpJTBlindStrings = PowerUpJumpTarget.getBlindNames();
		int[] powerUpJTBlindValues = PowerUpJumpTarget.getBlindValues();
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "enum_switch"),
				createPowerUpJt(powerUpJTSwitchStrings, powerUpJTSwitchValues, 0));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "enum_dimmer"),
				createPowerUpJt(powerUpJTDimmerStrings, powerUpJTDimmerValues, 0));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "enum_blind"),
				createPowerUpJt(powerUpJTBlindStrings, powerUpJTBlindValues, 0));
		
		// uniLight defaults to index 4 of its names, which needs at least five of them.
		String[] powerUpJTUniLightStrings = PowerUpJumpTarget.getUniversalLightNames();
		int[] powerUpJTUniLightValues = PowerUpJumpTarget.getUniversalLightValues();
		configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "uniLight"),
				createPowerUpJt(powerUpJTUniLightStrings, powerUpJTUniLightValues, 4));
		
		
		// The plain entry is a raw byte in list 146. In the enum variants, passing true switches
		// both the name to LOGIC_COMBINATION_2 and the list to 167.
		configurationParameterList.put(new ParameterMapKey("LOGIC_COMBINATION"),    
				create8bitInteger("LOGIC_COMBINATION", 146, 0));
		
		configurationParameterList.put(new ParameterMapKey("LOGIC_COMBINATION", "enum_logic_or"), 
				GeneralConfigurationParameterFactory.createSwitchLogicCombination(false));
		
		configurationParameterList.put(new ParameterMapKey("LOGIC_COMBINATION_2", "enum_logic_or"),    
				GeneralConfigurationParameterFactory.createSwitchLogicCombination(true));
		
		configurationParameterList.put(new ParameterMapKey("LOGIC_COMBINATION", "enum_logic_or_bsl"),    
				GeneralConfigurationParameterFactory.createBslLogicCombination(false));
		
		configurationParameterList.put(new ParameterMapKey("LOGIC_COMBINATION_2", "enum_logic_or_bsl"),    
				GeneralConfigurationParameterFactory.createBslLogicCombination(true));

		
		// Factor 10 on one byte of list 147. The default 0.5 is raw 5, pl-2's 5.0 is raw 50, srd's
		// 1.0 is raw 10, and the minimum is 0.1 (raw 1).
		configurationParameterList.put(new ParameterMapKey("SAMPLE_INTERVAL"),
				createSampleInterval(0.5));
		
		configurationParameterList.put(new ParameterMapKey("SAMPLE_INTERVAL", "pl-2"),
				createSampleInterval(5.0));
		
		configurationParameterList.put(new ParameterMapKey("SAMPLE_INTERVAL", "srd"),
				createSampleInterval(1.0));
		
		configurationParameterList.put(new ParameterMapKey("REPEAT_ENABLE"),
				GeneralConfigurationParameterFactory.createRepeatEnable());
		 
		// The energy threshold is a 2-byte field in list 150; the usbsm variant further down
		// lowers the default from 1000.0 to 100.0.
		configurationParameterList.put(new ParameterMapKey("TX_THRESHOLD_ENERGY"),
				GeneralConfigurationParameterFactory.createTxTresholdEnergyCounter(1000.0));
		
		configurationParameterList.put(new ParameterMapKey("CURRENTDETECTION_BEHAVIOR"),
				GeneralConfigurationParameterFactory.createCurrentDetectionBehavior());

		// These flags use bits 0, 1, 4 and 5 of list 153. Each has a "disabled" variant that only
		// flips the default to true.
		configurationParameterList.put(new ParameterMapKey("LED_DISABLE_CHANNELSTATE"),
				createBoolean("LED_DISABLE_CHANNELSTATE", 153, 0, false));
		configurationParameterList.put(new ParameterMapKey("LED_DISABLE_CHANNELSTATE", "disabled"),
				createBoolean("LED_DISABLE_CHANNELSTATE", 153, 0, true));
		
		configurationParameterList.put(new ParameterMapKey("LED_DISABLE_SENDSTATE"),
				createBoolean("LED_DISABLE_SENDSTATE", 153, 1, false));
		configurationParameterList.put(new ParameterMapKey("LED_DISABLE_SENDSTATE", "disabled"),
				createBoolean("LED_DISABLE_SENDSTATE", 153, 1, true));
		
		configurationParameterList.put(new ParameterMapKey("DISABLE_ACOUSTIC_CHANNELSTATE"),
				createBoolean("DISABLE_ACOUSTIC_CHANNELSTATE", 153, 4, false));
		configurationParameterList.put(new ParameterMapKey("DISABLE_ACOUSTIC_CHANNELSTATE", "disabled"),
				createBoolean("DISABLE_ACOUSTIC_CHANNELSTATE", 153, 4, true));
		
		configurationParameterList.put(new ParameterMapKey("DISABLE_ACOUSTIC_SENDSTATE"),
				createBoolean("DISABLE_ACOUSTIC_SENDSTATE", 153, 5, false));
		configurationParameterList.put(new ParameterMapKey("DISABLE_ACOUSTIC_SENDSTATE", "disabled"),
				createBoolean("DISABLE_ACOUSTIC_SENDSTATE", 153, 5, true));
		
		// MIOB_DIN_CONFIG uses bits 0..2 of list 154 and MIOB_DIN_MODE uses bit 7; in2 differs
		// only in default index 3.
		String[] miobDinConfigurationEnumStrings = MiobDinConfig.getNames();
		configurationParameterList.put(new ParameterMapKey("MIOB_DIN_CONFIG"),
				createEnumeration("MIOB_DIN_CONFIG", 154, 0, 3, miobDinConfigurationEnumStrings, 0));
		
		configurationParameterList.put(new ParameterMapKey("MIOB_DIN_CONFIG", "in2"),
				createEnumeration("MIOB_DIN_CONFIG", 154, 0, 3, miobDinConfigurationEnumStrings, 3));
		
		String[] miobDinModeEnumValues = { "NORMALLY_OPEN", "NORMALLY_CLOSE" };
		configurationParameterList.put(new ParameterMapKey("MIOB_DIN_MODE"),
				createEnumeration("MIOB_DIN_MODE", 154, 7, 1, miobDinModeEnumValues, 0));

		// Half-percent bytes at 155 and 156: VOLTAGE_0 defaults to 0.0 and VOLTAGE_100 to 100.0
		// (raw 200).
		configurationParameterList.put(new ParameterMapKey("VOLTAGE_0"),
				createHalfPercentDoubleParameter("VOLTAGE_0", 155, 0.0, 100.0));
		
		configurationParameterList.put(new ParameterMapKey("VOLTAGE_100"),
				createHalfPercentDoubleParameter("VOLTAGE_100", 156, 100.0, 100.0));
		
		// The reference running times go into lists 157, 159 and 163, around the single-byte
		// entries added next at 161, 162 and 165.
		GeneralConfigurationParameterFactory.createReferenceRunningTimes(configurationParameterList);

		configurationParameterList.put(new ParameterMapKey("CHANGE_OVER_DELAY"),
				GeneralConfigurationParameterFactory.createChangeOverDelay());
		
		configurationParameterList.put(new ParameterMapKey("REFERENCE_RUN_COUNTER"),
				create8bitInteger("REFERENCE_RUN_COUNTER", 162, 0x00));

		configurationParameterList.put(new ParameterMapKey("POSITION_SAVE_TIME"), 
				GeneralConfigurationParameterFactory.createPositionSaveTime());

		// A maximum of 101.0 is raw 202 under factor 2, above the 100.0 (raw 200) used by the
		// blind_1_10 variants. Both _2 levels default to that 101.0.
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_LEVEL"),
				createHalfPercentDoubleParameter("POWERUP_ON_LEVEL", 170, 100.0, 101.0));
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_LEVEL"),
				createHalfPercentDoubleParameter("POWERUP_OFF_LEVEL", 171, 0.0, 101.0));
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_LEVEL_2"),
				createHalfPercentDoubleParameter("POWERUP_ON_LEVEL_2", 172, 101.0, 101.0));
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_LEVEL_2"),
				createHalfPercentDoubleParameter("POWERUP_OFF_LEVEL_2", 173, 101.0, 101.0));
		
		// The saturation entries reuse lists 172 and 173, the same positions as POWERUP_ON_LEVEL_2
		// and POWERUP_OFF_LEVEL_2.
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_SATURATION"),
				createHalfPercentDoubleParameter("POWERUP_ON_SATURATION", 172, 101.0, 101.0));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_SATURATION"),
				createHalfPercentDoubleParameter("POWERUP_OFF_SATURATION", 173, 101.0, 101.0));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_LEVEL_2", "blind_1_10"),
				createHalfPercentDoubleParameter("POWERUP_ON_LEVEL_2", 172, 100.0, 100.0));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_LEVEL_2", "blind_1_10"),
				createHalfPercentDoubleParameter("POWERUP_OFF_LEVEL_2", 173, 0.0, 100.0));
		
		
		// The shade variants use 2-byte fields at 191, 193, 195 and 197 with factor 500. 100.0 is
		// raw 50000 and 101.0 is raw 50500, both under 65535.
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_LEVEL", "shade"),
				create16BitPercentDoubleParameter("POWERUP_ON_LEVEL", 191, 100.0, 101.0));
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_LEVEL", "shade"),
				create16BitPercentDoubleParameter("POWERUP_OFF_LEVEL", 193, 0.0, 101.0));
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_LEVEL_2", "shade"),
				create16BitPercentDoubleParameter("POWERUP_ON_LEVEL_2", 195, 100.0, 101.0));
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_LEVEL_2", "shade"),
				create16BitPercentDoubleParameter("POWERUP_OFF_LEVEL_2", 197, 0.0, 101.0));
		
		// List 174 packs three fields: ACOUSTIC_ALARM_TRIGGER in bits 0..1, ACOUSTIC_ALARM_TIMING
		// in bits 2..3 and ACOUSTIC_ALARM_SIGNAL in bits 4..7. The trigger's default index 3 is
		// "TRIGGER_EVENT_1_2".
		String[] alarmTriggerEnumString = { "NO_ACOUSTIC_ALARM",  "TRIGGER_EVENT_1",  "TRIGGER_EVENT_2",  "TRIGGER_EVENT_1_2"};
		configurationParameterList.put(new ParameterMapKey("ACOUSTIC_ALARM_TRIGGER"),
				createEnumeration("ACOUSTIC_ALARM_TRIGGER", 174, 0, 2, alarmTriggerEnumString, 3));
		
		String[] alarmTimingEnumString = { "PERMANENT",  "THREE_MINUTES",  "SIX_MINUTES",  "ONCE_PER_MINUTE"};
		configurationParameterList.put(new ParameterMapKey("ACOUSTIC_ALARM_TIMING"),
				createEnumeration("ACOUSTIC_ALARM_TIMING", 174, 2, 2, alarmTimingEnumString, 0));
		
		String[] acoustigSignalsEnumString = SignalAcoustic.getAlarmNames();
		configurationParameterList.put(new ParameterMapKey("ACOUSTIC_ALARM_SIGNAL"),
				createEnumeration("ACOUSTIC_ALARM_SIGNAL", 174, 4, 4, acoustigSignalsEnumString, 1));
		// The trv variant reads only bit 4 of the same signal field, as a boolean.
		configurationParameterList.put(new ParameterMapKey("ACOUSTIC_ALARM_SIGNAL", "trv"),
				createBoolean("ACOUSTIC_ALARM_SIGNAL", 174, 4, false));
		
		// The end-position flag is bit 7 of list 176; DELAY_COMPENSATION takes the 7 bits from
		// index 0 of the same list.
		configurationParameterList.put(new ParameterMapKey("ENDPOSITION_AUTO_DETECT"),
				createBoolean("ENDPOSITION_AUTO_DETECT", 176, 7, true));
		
		// With factor 10, the maximum 12.7 is raw 127, the largest 7-bit value. "auto" defaults to
		// that maximum and "zero" to 0.
		configurationParameterList.put(new ParameterMapKey("DELAY_COMPENSATION"),
				createDelayCompensation(1.0));
		configurationParameterList.put(new ParameterMapKey("DELAY_COMPENSATION", "zero"),
				createDelayCompensation(0.0));
		configurationParameterList.put(new ParameterMapKey("DELAY_COMPENSATION", "auto"),
				createDelayCompensation(12.7));
		
		// slo narrows FILTER_SIZE from 1..255 to 1..30 with the same default of 10.
		configurationParameterList.put(new ParameterMapKey("FILTER_SIZE"),
				create8bitInteger("FILTER_SIZE", 177, 10, 1, 255));
		configurationParameterList.put(new ParameterMapKey("FILTER_SIZE", "slo"),
				create8bitInteger("FILTER_SIZE", 177, 10, 1, 30));
		
		// FILTER_SELECT fills the byte at 178 with the FilterSelect names and defaults to index 3.
		configurationParameterList.put(new ParameterMapKey("FILTER_SELECT"),
				createEnumeration("FILTER_SELECT", 178, 0, 8, FilterSelect.getNames(), 3));
		
		// ALARM_MODE_TYPE is bit 0 of list 179 and the zone flags fill bits 1..7. The silent-alarm
		// zones in 180 and the multicast zones in 181 use the same bits 1..7.
		String[] alarmModeTypeString = { "ALARM_FOR_ZONES",  "DISARM_FOR_ZONES"};
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_TYPE"),
				createEnumeration("ALARM_MODE_TYPE", 179, 0, 1, alarmModeTypeString, 0));
		
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_1"),
				createBoolean("ALARM_MODE_ZONE_1", 179, 1, false));
		
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_2"),
				createBoolean("ALARM_MODE_ZONE_2", 179, 2, false));
		
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_3"),
				createBoolean("ALARM_MODE_ZONE_3", 179, 3, false));
		
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_4"),
				createBoolean("ALARM_MODE_ZONE_4", 179, 4, false));
		
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_5"),
				createBoolean("ALARM_MODE_ZONE_5", 179, 5, false));
		
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_6"),
				createBoolean("ALARM_MODE_ZONE_6", 179, 6, false));
		
		configurationParameterList.put(new ParameterMapKey("ALARM_MODE_ZONE_7"),
				createBoolean("ALARM_MODE_ZONE_7", 179, 7, false));
		
		configurationParameterList.put(new ParameterMapKey("SILENT_ALARM_ZONE_1"),
				createBoolean("SILENT_ALARM_ZONE_1", 180, 1, false));
		
		configurationParameterList.put(new ParameterMapKey("SILENT_ALARM_ZONE_2"),
				createBoolean("SILENT_ALARM_ZONE_2", 180, 2, false));
		
		configurationParameterList.put(new ParameterMapKey("SILENT_ALARM_ZONE_3"),
				createBoolean("SILENT_ALARM_ZONE_3", 180, 3, false));
		
		configurationParameterList.put(new ParameterMapKey("SILENT_ALARM_ZONE_4"),
				createBoolean("SILENT_ALARM_ZONE_4", 180, 4, false));
		
		configurationParameterList.put(new ParameterMapKey("SILENT_ALARM_ZONE_5"),
				createBoolean("SILENT_ALARM_ZONE_5", 180, 5, false));
		
		configurationParameterList.put(new ParameterMapKey("SILENT_ALARM_ZONE_6"),
				createBoolean("SILENT_ALARM_ZONE_6", 180, 6, false));
		
		configurationParameterList.put(new ParameterMapKey("SILENT_ALARM_ZONE_7"),
				createBoolean("SILENT_ALARM_ZONE_7", 180, 7, false));
		
		configurationParameterList.put(new ParameterMapKey("SD_MULTICAST_ZONE_1"),
				createBoolean("SD_MULTICAST_ZONE_1", 181, 1, false));
		
		configurationParameterList.put(new ParameterMapKey("SD_MULTICAST_ZONE_2"),
				createBoolean("SD_MULTICAST_ZONE_2", 181, 2, false));
		
		configurationParameterList.put(new ParameterMapKey("SD_MULTICAST_ZONE_3"),
				createBoolean("SD_MULTICAST_ZONE_3", 181, 3, false));
		
		configurationParameterList.put(new ParameterMapKey("SD_MULTICAST_ZONE_4"),
				createBoolean("SD_MULTICAST_ZONE_4", 181, 4, false));
		
		configurationParameterList.put(new ParameterMapKey("SD_MULTICAST_ZONE_5"),
				createBoolean("SD_MULTICAST_ZONE_5", 181, 5, false));
		
		configurationParameterList.put(new ParameterMapKey("SD_MULTICAST_ZONE_6"),
				createBoolean("SD_MULTICAST_ZONE_6", 181, 6, false));
		
		configurationParameterList.put(new ParameterMapKey("SD_MULTICAST_ZONE_7"),
				createBoolean("SD_MULTICAST_ZONE_7", 181, 7, false));
		
		// 256 repetition names describe the full-byte field at 188, with the first name as the
		// default.
		String[] enumStringRepetitions = Repetitions.getNames(256);
		configurationParameterList.put(new ParameterMapKey("POWERUP_PROFILE_REPETITIONS"),
				createEnumeration("POWERUP_PROFILE_REPETITIONS", 188, 0, 8, enumStringRepetitions, 0));
		
		// The three POWERUP_OUTPUT_BEHAVIOUR variants all describe the full byte at 189 with
		// different name sets; withSpeed maps its names to codes 1 and 2.
		String[] enumStringRGBColorsExtended = SimpleRGBColor.getNames(true);
		int[] enumValuesRGBColorsExtended = SimpleRGBColor.getValues(true);
		configurationParameterList.put(new ParameterMapKey("POWERUP_OUTPUT_BEHAVIOUR", "withColor"),
				createEnumeration("POWERUP_OUTPUT_BEHAVIOUR", 189, 0, 8, enumStringRGBColorsExtended, enumValuesRGBColorsExtended, 0));
		
		String[] enumStringSoundFiles = SoundFile.getNames();
		configurationParameterList.put(new ParameterMapKey("POWERUP_OUTPUT_BEHAVIOUR", "withSound"),
				createEnumeration("POWERUP_OUTPUT_BEHAVIOUR", 189, 0, 8, enumStringSoundFiles, 0));

		String[] enumStringSpeed = ShadingSpeed.getNames();
		int[] enumValuesSpeed = { 1, 2 };
		configurationParameterList.put(new ParameterMapKey("POWERUP_OUTPUT_BEHAVIOUR", "withSpeed"),
				createEnumeration("POWERUP_OUTPUT_BEHAVIOUR", 189, 0, 8, enumStringSpeed, enumValuesSpeed, 0));
		
		// Two 4-bit speed selections share list 190. SPEED_SELECT_1 uses bits 0..3 and defaults to
		// index 3; SPEED_SELECT_2 uses bits 4..7 and defaults to index 2.
		String[] enumStringSpeedSelection = ShadingSpeedSelection.getNames();
		configurationParameterList.put(new ParameterMapKey("SPEED_SELECT_1",	"shade"),
				createEnumeration("SPEED_SELECT_1", 190, 0, 4, enumStringSpeedSelection, 3));
		configurationParameterList.put(new ParameterMapKey("SPEED_SELECT_2", "shade"),
				createEnumeration("SPEED_SELECT_2", 190, 4, 4, enumStringSpeedSelection, 2));
		
		String[] intervalUnitEnumString = { "S",  "10S",  "M",  "10M",  "H",  "D",  "7D" };
		// Built with the constructor directly rather than createEnumeration: the unit uses bits
		// 5..7 of list 42 with default "D", minimum "S" and maximum "7D".
		configurationParameterList.put(new ParameterMapKey("INTERVAL_UNIT"),
				new ConfigurationParameter("INTERVAL_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						new StringEnumToInteger(intervalUnitEnumString), 
							1, 42, 5, 0, 3, "D", "S", "7D"));
		
		// A null converter leaves the value as a plain integer in bits 0..4 of list 42, range
		// 0..31, default 1. Together with the unit it fills the byte.
		configurationParameterList.put(new ParameterMapKey("INTERVAL_VALUE"),
				new ConfigurationParameter("INTERVAL_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						null,  // no conversion these are just integers but not string or enumStrings
							1, 42, 0, 0, 5, 1, 0, 31));

		// List 43 holds the neutral position in bit 5, the direction in bit 4 and the turns in
		// bits 0..3, where turns default to 2 with minimum 1.
		String[] neutralPositionEnumString = { "VERTICAL",  "HORIZONTAL" };
		configurationParameterList.put(new ParameterMapKey("DOOR_LOCK_NEUTRAL_POS"),
				createEnumeration("DOOR_LOCK_NEUTRAL_POS", 43, 5, 1, neutralPositionEnumString, 0));
		
		String[] lockDirectionEnumString = { "RIGHT",  "LEFT" };
		configurationParameterList.put(new ParameterMapKey("DOOR_LOCK_DIRECTION"),
				createEnumeration("DOOR_LOCK_DIRECTION", 43, 4, 1, lockDirectionEnumString, 1));
		
		configurationParameterList.put(new ParameterMapKey("DOOR_LOCK_TURNS"),
				create4bitInteger("DOOR_LOCK_TURNS", 43, 0, 2, 1));
		
		// OUTPUT_SWAP is the single bit 0 of list 78.
		String[] outputSwapEnumStrings = { "NOT_SWAPPED", "SWAPPED" };
		configurationParameterList.put(new ParameterMapKey("OUTPUT_SWAP"),
				createEnumeration("OUTPUT_SWAP", 78, 0, 1, outputSwapEnumStrings, 0));

		// List 47 holds the optical signal color in bits 0..3 and the behaviour in bits 4..7.
		String[] enumStringRGBColorsWRC6 = SimpleRGBColorOpticalSignal.getNames();
		int[] enumValuesRGBColorsWRC6 = SimpleRGBColorOpticalSignal.getValues();
		configurationParameterList.put(new ParameterMapKey("POWERUP_OPTICAL_SIGNAL_COLOR"),
				createEnumeration("POWERUP_OPTICAL_SIGNAL_COLOR", 47, 0, 4, enumStringRGBColorsWRC6, enumValuesRGBColorsWRC6, 0));
		
		String[] enumStringsOpticalSignalBehaviourWRC6 = OpticalSignalBehaviour.getNames();
		int[] enumValuesOpticalSignalBehaviourWRC6 = OpticalSignalBehaviour.getValues(0);
		configurationParameterList.put(new ParameterMapKey("POWERUP_OPTICAL_SIGNAL_BEHAVIOUR"),
				createEnumeration("POWERUP_OPTICAL_SIGNAL_BEHAVIOUR", 47, 4, 4, enumStringsOpticalSignalBehaviourWRC6, enumValuesOpticalSignalBehaviourWRC6, 0));
		
		// v2 adds "28D", making eight names that use every code of the 3-bit field. Default index
		// 5 is "D", as in the plain variant.
		String[] intervalUnitEnumStringV2 = { "S",  "10S",  "M",  "10M",  "H",  "D",  "7D", "28D" };
		configurationParameterList.put(new ParameterMapKey("INTERVAL_UNIT", "v2"),
				createEnumeration("INTERVAL_UNIT", 42, 5, 3, intervalUnitEnumStringV2, 5));
		
		// Same layout as the plain INTERVAL_VALUE, with default 8 instead of 1.
		configurationParameterList.put(new ParameterMapKey("INTERVAL_VALUE", "scth230"),
				new ConfigurationParameter("INTERVAL_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null, 1, 42, 0, 0, 5, 8, 0,
						31));
		
		// Same exponent/value split as list 120, here in list 82 with default exponent 0 and value
		// 400.
		configurationParameterList.put(new ParameterMapKey("CALIBRATION_PPM_EXP"),
				create2bitInteger("CALIBRATION_PPM_EXP", 82, 6, 0));
		
		configurationParameterList.put(new ParameterMapKey("CALIBRATION_PPM_VAL"),
				create14bitInteger("CALIBRATION_PPM_VAL", 82, 0, 400, 0x3FEF));

		// scth230 and scthd keep the plain 3-byte threshold layout and cap both thresholds at
		// 10000.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "scth230"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 900, 10000));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "scth230"),
				create24bitInteger("COND_TX_THRESHOLD_HI", 135, 1500, 10000));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_LO", "scthd"),
				create24bitInteger("COND_TX_THRESHOLD_LO", 139, 800, 10000));
		
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "scthd"),
				create24bitInteger("COND_TX_THRESHOLD_HI", 135, 1000, 10000));

		// The "on" variant reuses the dimmer jump-target names with default index 2.
		configurationParameterList.put(new ParameterMapKey("POWERUP_JUMPTARGET", "on"),
				createPowerUpJt(powerUpJTDimmerStrings, powerUpJTDimmerValues, 2));

		configurationParameterList.put(new ParameterMapKey("TX_THRESHOLD_ENERGY", "usbsm"),
				GeneralConfigurationParameterFactory.createTxTresholdEnergyCounter(100.0));

		// The usbsm HI threshold keeps the full 24-bit range with default 2000.
		configurationParameterList.put(new ParameterMapKey("COND_TX_THRESHOLD_HI", "usbsm"),
				create24bitInteger("COND_TX_THRESHOLD_HI", 135, 2000));

		// max6s caps long-press time at 6.0 (raw 60) and keeps the default 0.4.
		configurationParameterList.put(new ParameterMapKey("LONG_PRESS_TIME", "max6s"),
				createLongPressTime(0.4, 6));
		
		configurationParameterList.put(new ParameterMapKey("DBL_PRESS_TIME", "max6s"),
				createDoublePressTime(6));

		// A one-name unit list makes default, minimum and maximum all "100MS" for the 2-bit unit
		// at bits 6..7 of list 23.
		String[] enumStringsMaxSec = { "100MS" };
		configurationParameterList.put(new ParameterMapKey("REPEATED_LONG_PRESS_TIMEOUT_UNIT", "ms"),
				new ConfigurationParameter("REPEATED_LONG_PRESS_TIMEOUT_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						new StringEnumToInteger(enumStringsMaxSec),
						1, 23, 6, 0, 2, "100MS", "100MS", "100MS"));

		// The value in bits 0..5 of list 23 is limited to 0..60 with default 60, below the 63 that
		// six bits could hold.
		configurationParameterList.put(new ParameterMapKey("REPEATED_LONG_PRESS_TIMEOUT_VALUE", "max60"), 
				new ConfigurationParameter("REPEATED_LONG_PRESS_TIMEOUT_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						null,
						1, 23, 0, 0, 6, 60, 0, 60));

		// dls flips the default direction to index 0, "RIGHT".
		configurationParameterList.put(new ParameterMapKey("DOOR_LOCK_DIRECTION", "dls"),
				createEnumeration("DOOR_LOCK_DIRECTION", 43, 4, 1, lockDirectionEnumString, 0));

		// The numeric PIN is a 4-byte string parameter in list 85.
		configurationParameterList.put(new ParameterMapKey("NUMERIC_PIN_CODE"),
				GeneralConfigurationParameterFactory.createNumericUserPin());
		
		// List 105 holds the open offset in bits 4..7 and the locked offset in bits 0..3, both
		// defaulting to 1.
		configurationParameterList.put(new ParameterMapKey("DOOR_LOCK_END_STOP_OFFSET_OPEN"),
				create4bitInteger("DOOR_LOCK_END_STOP_OFFSET_OPEN", 105, 4, 1));
																			
		configurationParameterList.put(new ParameterMapKey("DOOR_LOCK_END_STOP_OFFSET_LOCKED"),
				create4bitInteger("DOOR_LOCK_END_STOP_OFFSET_LOCKED", 105, 0, 1));
		
		configurationParameterList.put(new ParameterMapKey("HOLD_TIME"),
				create8bitInteger("HOLD_TIME", 106, 0));
																				
		// Four relay modes with codes 0..3; default index 1 is "RELAY_OFFDELAY_0S".
		String[] relayChannelOperationModeEnumStrings = { "RELAY_INACTIVE", "RELAY_OFFDELAY_0S", "RELAY_OFFDELAY_1S",
				"RELAY_OFFDELAY_10S" };
		int[] relayChannelOperationModeValues = { 0, 1, 2, 3 };
		configurationParameterList.put(new ParameterMapKey("CHANNEL_OPERATION_MODE", "relay"),
				createEnumeration("CHANNEL_OPERATION_MODE", 34, 0, 8, relayChannelOperationModeEnumStrings, relayChannelOperationModeValues, 1));
		
		// GROUP_1 to GROUP_8 fill bits 0..7 of list 107, all off by default.
		configurationParameterList.put(new ParameterMapKey("GROUP_1"),
				createBoolean("GROUP_1", 107, 0, false));
		
		configurationParameterList.put(new ParameterMapKey("GROUP_2"),
				createBoolean("GROUP_2", 107, 1, false));
		
		configurationParameterList.put(new ParameterMapKey("GROUP_3"),
				createBoolean("GROUP_3", 107, 2, false));
		
		configurationParameterList.put(new ParameterMapKey("GROUP_4"),
				createBoolean("GROUP_4", 107, 3, false));
		
		configurationParameterList.put(new ParameterMapKey("GROUP_5"),
				createBoolean("GROUP_5", 107, 4, false));
		
		configurationParameterList.put(new ParameterMapKey("GROUP_6"),
				createBoolean("GROUP_6", 107, 5, false));
		
		configurationParameterList.put(new ParameterMapKey("GROUP_7"),
				createBoolean("GROUP_7", 107, 6, false));
		
		configurationParameterList.put(new ParameterMapKey("GROUP_8"),
				createBoolean("GROUP_8", 107, 7, false));
		
		// ON_MIN_LEVEL sits at 46: dimmer defaults to 5.0 (raw 10) and dali to 0.0.
		configurationParameterList.put(new ParameterMapKey("ON_MIN_LEVEL", "dimmer"),
				createHalfPercentDoubleParameter("ON_MIN_LEVEL", 46, 5.0, 100.0));
		configurationParameterList.put(new ParameterMapKey("ON_MIN_LEVEL", "dali"),
				createHalfPercentDoubleParameter("ON_MIN_LEVEL", 46, 0.0, 100.0));
		
		// The five-argument half-percent form sets a minimum. DIM_LEVEL_LOWEST and
		// DIM_LEVEL_HIGHEST range over 0.5..99.5, which is raw 1..199.
		configurationParameterList.put(new ParameterMapKey("DIM_LEVEL_LOWEST", "dimmer"),
				createHalfPercentDoubleParameter("DIM_LEVEL_LOWEST", 115, 5.0, 0.5, 99.5));
		configurationParameterList.put(new ParameterMapKey("DIM_LEVEL_LOWEST", "dali"),
				createHalfPercentDoubleParameter("DIM_LEVEL_LOWEST", 115, 0.5, 0.5, 99.5));
		
		configurationParameterList.put(new ParameterMapKey("DIM_LEVEL_HIGHEST"),
				createHalfPercentDoubleParameter("DIM_LEVEL_HIGHEST", 116, 99.5, 0.5, 99.5));

		//universal light parameter
		configurationParameterList.put(new ParameterMapKey("UNIVERSAL_LIGHT_MAX_CAPABILITIES"),
				createReadEnumeration("UNIVERSAL_LIGHT_MAX_CAPABILITIES", 91, 4, 4, UniversalLightMaxCapabilities.getNames(), UniversalLightMaxCapabilities.getValues(), UniversalLightMaxCapabilities.INACTIVE.ordinal(), false));
		// Read-only enumerations in bits 4..7 of list 91. The virtual flag turns the leading 1
		// into -1, and this variant gives the converter names only, with INACTIVE's ordinal as the
		// default index.
		configurationParameterList.put(new ParameterMapKey("UNIVERSAL_LIGHT_MAX_CAPABILITIES", "virtual"),
				createReadEnumeration("UNIVERSAL_LIGHT_MAX_CAPABILITIES", 91, 4, 4, UniversalLightMaxCapabilities.getNames(), UniversalLightMaxCapabilities.INACTIVE.ordinal(), true));
		// The default index is DIMMER_RGBW.ordinal(); it names DIMMER_RGBW only if getNames()
		// lists the names in declaration order.
		configurationParameterList.put(new ParameterMapKey("UNIVERSAL_LIGHT_MAX_CAPABILITIES", "rgbw"),
				createReadEnumeration("UNIVERSAL_LIGHT_MAX_CAPABILITIES", 91, 4, 4, UniversalLightMaxCapabilities.getNames(), UniversalLightMaxCapabilities.DIMMER_RGBW.ordinal(), true));
		// A one-element name array makes default, minimum and maximum all "DIMMER_RGB" for lss.
		String[] onlyDimmerRGB = new String[]{UniversalLightMaxCapabilities.DIMMER_RGB.name()};
		configurationParameterList.put(new ParameterMapKey("UNIVERSAL_LIGHT_MAX_CAPABILITIES", "lss"),
				createReadEnumeration("UNIVERSAL_LIGHT_MAX_CAPABILITIES", 91, 4, 4, onlyDimmerRGB, 0, true));
		// The physical type occupies bits 0..3 of list 91. dali defaults to index 1, and virtual
		// sets the -1 marker with index 0.
		configurationParameterList.put(new ParameterMapKey("UNIVERSAL_LIGHT_PHYSICAL_TYPE"),
				createReadEnumeration("UNIVERSAL_LIGHT_PHYSICAL_TYPE", 91, 0, 4, UniversalLightPhysicalType.getNames(), 0, false));
		configurationParameterList.put(new ParameterMapKey("UNIVERSAL_LIGHT_PHYSICAL_TYPE", "dali"),
				createReadEnumeration("UNIVERSAL_LIGHT_PHYSICAL_TYPE", 91, 0, 4, UniversalLightPhysicalType.getNames(), 1, false));
		configurationParameterList.put(new ParameterMapKey("UNIVERSAL_LIGHT_PHYSICAL_TYPE", "virtual"),
				createReadEnumeration("UNIVERSAL_LIGHT_PHYSICAL_TYPE", 91, 0, 4, UniversalLightPhysicalType.getNames(), 0, true));
		
		// The limitation factors and white values are full bytes at 92..97, each defaulting to
		// 0xFF (255).
		configurationParameterList.put(new ParameterMapKey("LIMITATION_FACTOR_R"),
				create8bitInteger("LIMITATION_FACTOR_R", 92, 0xFF));
		configurationParameterList.put(new ParameterMapKey("LIMITATION_FACTOR_G"),
				create8bitInteger("LIMITATION_FACTOR_G", 93, 0xFF));
		configurationParameterList.put(new ParameterMapKey("LIMITATION_FACTOR_B"),
				create8bitInteger("LIMITATION_FACTOR_B", 94, 0xFF));

		configurationParameterList.put(new ParameterMapKey("WHITE_VALUE_R"),
				create8bitInteger("WHITE_VALUE_R", 95, 0xFF));
		configurationParameterList.put(new ParameterMapKey("WHITE_VALUE_G"),
				create8bitInteger("WHITE_VALUE_G", 96, 0xFF));
		configurationParameterList.put(new ParameterMapKey("WHITE_VALUE_B"),
				create8bitInteger("WHITE_VALUE_B", 97, 0xFF));
		
		// Hue uses 9 bits (one byte plus one bit) with range 0..361, and the dont_care variants
		// default to 361. ON starts at bit index 4 of list 98, while OFF starts at index 0 of list
		// 99.
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_HUE"),
				create9bitInteger("POWERUP_ON_HUE", 98, 4, 0,0, 361));
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_HUE", "dont_care"),
				create9bitInteger("POWERUP_ON_HUE", 98, 4, 361, 0, 361));
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_HUE"),
				create9bitInteger("POWERUP_OFF_HUE", 99, 0, 0, 0, 361));
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_HUE", "dont_care"),
				create9bitInteger("POWERUP_OFF_HUE", 99, 0, 361, 0, 361));
		
		// Under factor 0.02, the range 1000..10000 is raw 20..200, and the dont_care default 10100
		// is raw 202.
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_COLOR_TEMPERATURE"),
				create8bitColorTemperature("POWERUP_ON_COLOR_TEMPERATURE",  101, 1000, 1000, 10000)); 
		configurationParameterList.put(new ParameterMapKey("POWERUP_ON_COLOR_TEMPERATURE", "dont_care"),
				create8bitColorTemperature("POWERUP_ON_COLOR_TEMPERATURE",  101, 10100, 1000, 10000));
			
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_COLOR_TEMPERATURE"),
				create8bitColorTemperature("POWERUP_OFF_COLOR_TEMPERATURE",  102, 1000, 1000, 10000)); 
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFF_COLOR_TEMPERATURE", "dont_care"),
				create8bitColorTemperature("POWERUP_OFF_COLOR_TEMPERATURE",  102, 10100, 1000, 10000));
		 
		// The hardware color temperatures at 109 and 110 use the same 0.02 factor: 6500 is raw 130
		// and 2000 is raw 40.
		configurationParameterList.put(new ParameterMapKey("HARDWARE_COLOR_TEMPERATURE_COLD_WHITE"),
				GeneralConfigurationParameterFactory.createHardwareColorTemperature("HARDWARE_COLOR_TEMPERATURE_COLD_WHITE", 109, 6500)); 
		configurationParameterList.put(new ParameterMapKey("HARDWARE_COLOR_TEMPERATURE_WARM_WHITE"),
				GeneralConfigurationParameterFactory.createHardwareColorTemperature("HARDWARE_COLOR_TEMPERATURE_WARM_WHITE", 110, 2000)); 
	}
	
	/**
	 * Adds unit/value pairs where the unit is the top two bits (index 6) and the value the low six
	 * bits (0..63) of one list byte, for lists 1, 23, 37, 38, 123 and 149. Variant keys change
	 * only defaults, never the layout.
	 */
	private static void createShortDuration(HashMap<ParameterMapKey,ConfigurationParameter> configurationParameterList)
			throws NoSuchTypeConverterException {
		// Four names fill the 2-bit unit field, and every unit entry below uses "100MS" as the
		// minimum and "H" as the maximum.
		String[] enumStrings = { "100MS", "S", "M", "H" };
		// cts defaults to unit "100MS" with value 0, while the plain pair below uses "S" and 1.
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_UNIT", "cts"),
				new ConfigurationParameter("EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						new StringEnumToInteger(enumStrings),
						1, 1, 6, 0, 2, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE", "cts"),
				new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						null, 
						1, 1, 0, 0, 6, 0, 0, 63));
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_UNIT"),
				new ConfigurationParameter("EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						new StringEnumToInteger(enumStrings),
						1, 1, 6, 0, 2, "S", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE"),
				new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(), 
						null, 
						1, 1, 0, 0, 6, 1, 0, 63));
		// stho keeps the plain unit and only changes the value default to 3.
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE", "stho"), // stho has an other default
				new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 1, 0, 0, 6, 3, 0, 63));
		// rhs uses unit "100MS" with value 10; blind below uses "100MS" with 3.
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_UNIT", "rhs"),
				new ConfigurationParameter("EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 1, 6, 0, 2, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE", "rhs"),
				new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 1, 0, 0, 6, 10, 0, 63));
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_UNIT", "blind"),
				new ConfigurationParameter("EVENT_DELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 1, 6, 0, 2, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_DELAY_VALUE", "blind"),
				new ConfigurationParameter("EVENT_DELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 1, 0, 0, 6, 3, 0, 63));
		
		// The repeated long-press timeout in list 23 defaults to value 2 with unit "M".
		configurationParameterList.put(new ParameterMapKey("REPEATED_LONG_PRESS_TIMEOUT_UNIT"),
				new ConfigurationParameter("REPEATED_LONG_PRESS_TIMEOUT_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 23, 6, 0, 2, "M", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("REPEATED_LONG_PRESS_TIMEOUT_VALUE"),
				new ConfigurationParameter("REPEATED_LONG_PRESS_TIMEOUT_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 23, 0, 0, 6, 2, 0, 63));

		// The blind time in list 37 defaults to 15 with unit "100MS".
		configurationParameterList.put(new ParameterMapKey("EVENT_BLINDTIME_BASE"),
				new ConfigurationParameter("EVENT_BLINDTIME_BASE", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 37, 6, 0, 2, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_BLINDTIME_VALUE"),
				new ConfigurationParameter("EVENT_BLINDTIME_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 37, 0, 0, 6, 15, 0, 63));

		// The timeout in list 38 defaults to 5 with unit "100MS". swo_rain switches to "M" and 15,
		// while srd only lowers the value to 1 and keeps the plain unit.
		configurationParameterList.put(new ParameterMapKey("EVENT_TIMEOUT_BASE"),
				new ConfigurationParameter("EVENT_TIMEOUT_BASE", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 38, 6, 0, 2, "100MS", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_TIMEOUT_VALUE"),
				new ConfigurationParameter("EVENT_TIMEOUT_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 38, 0, 0, 6, 5, 0, 63));
		configurationParameterList.put(new ParameterMapKey("EVENT_TIMEOUT_BASE", "swo_rain"),
				new ConfigurationParameter("EVENT_TIMEOUT_BASE", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 38, 6, 0, 2, "M", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_TIMEOUT_VALUE", "swo_rain"),
				new ConfigurationParameter("EVENT_TIMEOUT_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 38, 0, 0, 6, 15, 0, 63));
		configurationParameterList.put(new ParameterMapKey("EVENT_TIMEOUT_VALUE", "srd"),
				new ConfigurationParameter("EVENT_TIMEOUT_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 38, 0, 0, 6, 1, 0, 63));
		
		// The minimum TX delay sits in list 123: the plain entry defaults to "S" and 30, ste to
		// "M" and 4.
		configurationParameterList.put(new ParameterMapKey("TX_MINDELAY_UNIT"),
				new ConfigurationParameter("TX_MINDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 123, 6, 0, 2, "S", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("TX_MINDELAY_VALUE"),
				new ConfigurationParameter("TX_MINDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 123, 0, 0, 6, 30, 0, 63));
		configurationParameterList.put(new ParameterMapKey("TX_MINDELAY_VALUE", "ste"),
				new ConfigurationParameter("TX_MINDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 123, 0, 0, 6, 4, 0, 63));
		
		configurationParameterList.put(new ParameterMapKey("TX_MINDELAY_UNIT", "ste"),
				new ConfigurationParameter("TX_MINDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 123, 6, 0, 2, "M", "100MS", "H"));
		
		// The random time sits in list 149 with default "S" and 1.
		configurationParameterList.put(new ParameterMapKey("EVENT_RANDOMTIME_UNIT"),
				new ConfigurationParameter("EVENT_RANDOMTIME_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 149, 6, 0, 2, "S", "100MS", "H"));
		configurationParameterList.put(new ParameterMapKey("EVENT_RANDOMTIME_VALUE"),
				new ConfigurationParameter("EVENT_RANDOMTIME_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 149, 0, 0, 6, 1, 0, 63));
	}
	
	/**
	 * Same unit/value split as createShortDuration, but with three unit bits at index 5 and five
	 * value bits (0..31), so each pair fills one byte of lists 143, 144, 168, 169, 175 and 89.
	 */
	private static void createShortHighResolutionDuration(HashMap<ParameterMapKey,ConfigurationParameter> configurationParameterList) throws NoSuchTypeConverterException{
	
		// duration units with a finer resolution up to 10s; the last entry is H
		String[] enumStrings = { "100MS", "1S", "5S", "10S", "1M", "5M", "10M", "H" };

		configurationParameterList.put(new ParameterMapKey("POWERUP_ONDELAY_UNIT"),	
				new ConfigurationParameter("POWERUP_ONDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 143, 5, 0, 3, "100MS", "100MS", "H"));

	    configurationParameterList.put(new ParameterMapKey("POWERUP_ONDELAY_VALUE"),	
				new ConfigurationParameter("POWERUP_ONDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null, 
						1, 143, 0, 0, 5, 0, 0, 31));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_ONTIME_UNIT"),	
				new ConfigurationParameter("POWERUP_ONTIME_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 144, 5, 0, 3, "100MS", "100MS", "H"));	
	
		configurationParameterList.put(new ParameterMapKey("POWERUP_ONTIME_VALUE"),	
				new ConfigurationParameter("POWERUP_ONTIME_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 144, 0, 0, 5, 0, 0, 31));
	    
		// The infinity variant sets both fields to their maxima, unit "H" and value 31;
		// POWERUP_OFFTIME uses those same defaults in its plain form.
		configurationParameterList.put(new ParameterMapKey("POWERUP_ONTIME_UNIT", "infinity"),	
				new ConfigurationParameter("POWERUP_ONTIME_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 144, 5, 0, 3, "H", "100MS", "H"));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_ONTIME_VALUE", "infinity"),	
				new ConfigurationParameter("POWERUP_ONTIME_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 144, 0, 0, 5, 31, 0, 31));
	
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFFDELAY_UNIT"),	
				new ConfigurationParameter("POWERUP_OFFDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 168, 5, 0, 3, "100MS", "100MS", "H"));
	    
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFFDELAY_VALUE"),	
				new ConfigurationParameter("POWERUP_OFFDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 168, 0, 0, 5, 0, 0, 31));
		
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFFTIME_UNIT"),	
				new ConfigurationParameter("POWERUP_OFFTIME_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 169, 5, 0, 3, "H", "100MS", "H"));	
	
		configurationParameterList.put(new ParameterMapKey("POWERUP_OFFTIME_VALUE"),	
				new ConfigurationParameter("POWERUP_OFFTIME_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 169, 0, 0, 5, 31, 0, 31));
	    
		// BLOCKING_PERIOD defaults to 3 with unit "1S"; POWER_OFFDELAY below defaults to 1 with
		// unit "5M".
		configurationParameterList.put(new ParameterMapKey("BLOCKING_PERIOD_UNIT"),
				new ConfigurationParameter("BLOCKING_PERIOD_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 175, 5, 0, 3, "1S", "100MS", "H"));
	    
		configurationParameterList.put(new ParameterMapKey("BLOCKING_PERIOD_VALUE"),	
				new ConfigurationParameter("BLOCKING_PERIOD_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 175, 0, 0, 5, 3, 0, 31));
		
		configurationParameterList.put(new ParameterMapKey("POWER_OFFDELAY_UNIT"),
				new ConfigurationParameter("POWER_OFFDELAY_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 89, 5, 0, 3, "5M", "100MS", "H"));
		
		configurationParameterList.put(new ParameterMapKey("POWER_OFFDELAY_VALUE"),
				new ConfigurationParameter("POWER_OFFDELAY_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 89, 0, 0, 5, 1, 0, 31));

	}
	
	/**
	 * Each pair spans 16 bits: a 2-bit unit at index 6 and a 14-bit value (one byte plus six bits)
	 * of 0..16383. The three pairs start at lists 157, 159 and 163.
	 */
	private static void createReferenceRunningTimes(HashMap<ParameterMapKey,ConfigurationParameter> configurationParameterList) throws NoSuchTypeConverterException{
		
		// Defaults and limits are taken by position: index 2, "1S", is the default; the first
		// name, "10MS", is the minimum; the last, "10S", is the maximum.
		String[] enumStrings = { "10MS", "100MS", "1S", "10S" };
		
		configurationParameterList.put(new ParameterMapKey("REFERENCE_RUNNING_TIME_TOP_BOTTOM_UNIT"),
				new ConfigurationParameter("REFERENCE_RUNNING_TIME_TOP_BOTTOM_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 157, 6, 0, 2, enumStrings[2], enumStrings[0], enumStrings[enumStrings.length-1]));

		// Both travel directions default to 90 with unit "1S"; the slats pair at 163 defaults to
		// 2.
		configurationParameterList.put(new ParameterMapKey("REFERENCE_RUNNING_TIME_TOP_BOTTOM_VALUE"),
				new ConfigurationParameter("REFERENCE_RUNNING_TIME_TOP_BOTTOM_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 157, 0, 1, 6, 90, 0, 16383));

		configurationParameterList.put(new ParameterMapKey("REFERENCE_RUNNING_TIME_BOTTOM_TOP_UNIT"),
				new ConfigurationParameter("REFERENCE_RUNNING_TIME_BOTTOM_TOP_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 159, 6, 0, 2, enumStrings[2], enumStrings[0], enumStrings[enumStrings.length-1]));

		configurationParameterList.put(new ParameterMapKey("REFERENCE_RUNNING_TIME_BOTTOM_TOP_VALUE"),
				new ConfigurationParameter("REFERENCE_RUNNING_TIME_BOTTOM_TOP_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 159, 0, 1, 6, 90, 0, 16383));

		configurationParameterList.put(new ParameterMapKey("REFERENCE_RUNNING_TIME_SLATS_UNIT"),
				new ConfigurationParameter("REFERENCE_RUNNING_TIME_SLATS_UNIT", LogicalType.ENUM, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						new StringEnumToInteger(enumStrings),
						1, 163, 6, 0, 2, enumStrings[2], enumStrings[0], enumStrings[enumStrings.length-1]));

		configurationParameterList.put(new ParameterMapKey("REFERENCE_RUNNING_TIME_SLATS_VALUE"),
				new ConfigurationParameter("REFERENCE_RUNNING_TIME_SLATS_VALUE", LogicalType.INTEGER, PhysicalType.INTEGER,
						AbstractParameterFactory.getRWIOOperations(),
						null,
						1, 163, 0, 1, 6, 2, 0, 16383));
		
	}
	
	/**
	 * Builds one 2-bit enum in list 2 at bitIdx. The default is chosen by index and the range runs
	 * from the first to the last name, so an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ConfigurationParameter createMsgForPos(String paramId, int bitIdx, String[] enumStrings, int indexOfDefaultValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(paramId, LogicalType.ENUM, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), 
				new StringEnumToInteger(enumStrings),
				1, 2, bitIdx, 0, 2, enumStrings[indexOfDefaultValue], enumStrings[0],
				enumStrings[enumStrings.length - 1]);
	}

	/**
	 * Fetches the names on each call and builds a 2-bit enum at bits 0..1 of list 31; defaultIndex
	 * selects the default name.
	 */
	private static ConfigurationParameter createPirOperationMode(int defaultIndex) throws NoSuchTypeConverterException {
		String[] values = PirOperationMode.getNames();
		return new ConfigurationParameter("PIR_OPERATION_MODE", LogicalType.ENUM, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), 
				new StringEnumToInteger(values),
				1, 31, 0, 0, 2, values[defaultIndex], values[0], values[values.length - 1]);
	}

	/**
	 * One byte in list 21 through a factor-10 converter with minimum 0.0; callers choose the
	 * default and maximum.
	 */
	private static ConfigurationParameter createLongPressTime(double defaultValue, 
			double max)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter("LONG_PRESS_TIME", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), 
				new DoubleToInteger(10.0, 0.0),
				1, 21, 0, 1, 0, defaultValue, 0.0, max);
	}

	/**
	 * One byte in list 22 with default 0.0; only the maximum varies.
	 */
	private static ConfigurationParameter createDoublePressTime(double max) throws NoSuchTypeConverterException {
		return new ConfigurationParameter("DBL_PRESS_TIME", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), 
				new DoubleToInteger(10.0, 0.0),
				1, 22, 0, 1, 0, 0.0, 0.0, max);
	}

	/**
	 * Delegates with minimum 0.0.
	 */
	private static ConfigurationParameter createEventFilterPeriod(double defaultValue) throws NoSuchTypeConverterException {
		return createEventFilterPeriod(defaultValue, 0.0);
	}

	/**
	 * Four bits at index 0 of list 29 with factor 2 and a fixed maximum of 7.5 (raw 15). Callers
	 * here pass defaults and minima inside 0..7.5.
	 */
	private static ConfigurationParameter createEventFilterPeriod(double defaultValue, double minValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter("EVENT_FILTER_PERIOD", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), 
				new DoubleToInteger(2.0, 0.0), 
				1, 29, 0, 0, 4, defaultValue, minValue, 7.5);
	}
	
	/**
	 * Unlike createBoolean, this boolean takes the whole byte of list 148 (one byte, zero bits)
	 * rather than a single bit.
	 */
	private static ConfigurationParameter createRepeatEnable() throws NoSuchTypeConverterException {
		return new ConfigurationParameter("REPEAT_ENABLE", LogicalType.BOOLEAN, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(),
				null,
				1, 148, 0, 1, 0, false, false, true);
	}

	/**
	 * Create a parameter that is editable of type enumeration.
	 */
	public static ConfigurationParameter createEnumeration(String parameterName, int listNumber, int bitIndex, int bitLength,
			String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {
		// bitLength is split into whole bytes and leftover bits with Byte.SIZE (8): 8 gives 1 and
		// 0, and 3 gives 0 and 3. The default is chosen by index, and the minimum and maximum are
		// the first and last names, so an empty array throws.
		return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				new StringEnumToInteger(enumStrings), 1, listNumber, bitIndex, bitLength / Byte.SIZE, bitLength % Byte.SIZE,
				enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
	}
	
	/**
	 * Create a parameter that is editable of type enumeration with enum strings
	 * and numeric values.
	 */
	public static ConfigurationParameter createEnumeration(String parameterName, int listNumber, int bitIndex, int bitLength,
			String[] enumStrings, int[] enumValues, int defaultValueIndex) throws NoSuchTypeConverterException {
		// Same split and range rule. The converter also gets the value array, but the minimum and
		// maximum still come from name positions, not from the smallest and largest codes.
		return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				new StringEnumToInteger(enumStrings, enumValues), 1, listNumber, bitIndex, bitLength / Byte.SIZE, bitLength % Byte.SIZE,
				enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
	}

	/**
	 * Create a parameter that is read only of type enumeration with enum
	 * strings and numeric values.
	 * 
	 * @param virtualParameterList
	 *            if true address is set to -1, which indicates that this
	 *            parameter is not part of the real device, but calculated
	 *            corresponding to other data
	 */
	public static ConfigurationParameter createReadEnumeration(String parameterName, int listNumber, int bitIndex, int bitLength,
			String[] enumStrings, int[] enumValues, int defaultValueIndex, boolean virtualParameterList) throws NoSuchTypeConverterException {
		// Uses read operations instead of read/write and passes -1 in place of the leading 1 when
		// virtualParameterList is true; the rest follows createEnumeration.
		return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, AbstractParameterFactory.getReadIOOperations(),
				new StringEnumToInteger(enumStrings, enumValues), virtualParameterList ? -1 : 1, listNumber, bitIndex, bitLength / Byte.SIZE,
				bitLength % Byte.SIZE, enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
	}

	/**
	 * Create a parameter that is read only of type enumeration.
	 * 
	 * @param virtualParameterList
	 *            if true address is set to -1, which indicates that this
	 *            parameter is not part of the real device, but calculated
	 *            corresponding to other data
	 */
	public static ConfigurationParameter createReadEnumeration(String parameterName, int listNumber, int bitIndex, int bitLength,
			String[] enumStrings, int defaultValueIndex, boolean virtualParameterList) throws NoSuchTypeConverterException {
		// Names-only counterpart of the read-only enumeration above, with the same -1 rule.
		return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, AbstractParameterFactory.getReadIOOperations(),
				new StringEnumToInteger(enumStrings), virtualParameterList ? -1 : 1, listNumber, bitIndex, bitLength / Byte.SIZE,
				bitLength % Byte.SIZE, enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
	}

	/**
	 * Delegates with the full one-byte range 0..0xFF.
	 */
	private static ConfigurationParameter create8bitInteger(String name, int listNumber, int defaultValue) throws NoSuchTypeConverterException {
		return create8bitInteger(name, listNumber, defaultValue, 0, 0xFF);
	}
	
	/**
	 * One byte at bit index 0 with no converter; callers give any default and range.
	 */
	private static ConfigurationParameter create8bitInteger(String name, int listNumber, int defaultValue ,
			 int minValue, int maxValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null,
				1, listNumber, 0, 1, 0, defaultValue, minValue, maxValue);
	}
	
	/**
	 * 200/10000.0 is a double division giving 0.02; written as 200/10000 it would be integer
	 * division yielding 0. The factor 0.02 maps 10000 to 200 and 1000 to 20, both within one byte.
	 */
	private static ConfigurationParameter create8bitColorTemperature(String name, int listNumber, int defaultValue ,
			int minValue, int maxValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name,  LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				// converts the 8 bit raw value to a Kelvin value
				new IntegerToInteger(200/10000.0, 0), 
				1, listNumber, 0, 1, 0, defaultValue,  minValue,  maxValue);
	}
	
	/**
	 * One byte plus one bit from bitIndex, a 9-bit field that can hold 0..511.
	 */
	private static ConfigurationParameter create9bitInteger(String name, int listNumber, int bitIndex, int defaultValue,
			 int minValue, int maxValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null,
				1, listNumber, bitIndex, 1, 1, defaultValue, minValue, maxValue);
	}
	
	/**
	 * Two bytes at bit index 0, with no converter.
	 */
	private static ConfigurationParameter create16bitInteger(String name, int listNumber, int defaultValue,
			int minValue, int maxValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null,
				1, listNumber, 0, 2, 0, defaultValue, minValue, maxValue);
	}

	/**
	 * Four bytes typed LONG. The long parameters carry values above Integer.MAX_VALUE, such as the
	 * maximum 0xFFFFFFFFL.
	 */
	private static ConfigurationParameter create32bitLong(String name, int listNumber, long defaultValue,
			long minValue, long maxValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.LONG, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null,
				1, listNumber, 0, 4, 0, defaultValue, minValue, maxValue);
	}

	/**
	 * Six bytes typed LONG, for 48-bit masks.
	 */
	private static ConfigurationParameter create48bitLong(String name, int listNumber, long defaultValue,
			long minValue, long maxValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.LONG, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null,
				1, listNumber, 0, 6, 0, defaultValue, minValue, maxValue);
	}
	
	/**
	 * Six bits from bitIndex, range 0..63.
	 */
	private static ConfigurationParameter create6bitInteger(String name, int listNumber, int bitIndex , int defaultValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null, 1,
				listNumber, bitIndex, 0, 6, defaultValue, 0, 0x3F);
	}
	
	/**
	 * Four bits from bitIndex, range 0..15.
	 */
	private static ConfigurationParameter create4bitInteger(String name, int listNumber, int bitIndex, int defaultValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null, 1,
				listNumber, bitIndex, 0, 4, defaultValue, 0, 0x0F);
	}
	
	/**
	 * Overload that raises the minimum; the maximum stays 0x0F.
	 */
	private static ConfigurationParameter create4bitInteger(String name, int listNumber, int bitIndex, int defaultValue, int minValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null, 1,
				listNumber, bitIndex, 0, 4, defaultValue, minValue, 0x0F);
	}
	
	/**
	 * Three bits from bitIndex, range 0..7.
	 */
	private static ConfigurationParameter create3bitInteger(String name, int listNumber, int bitIndex , int defaultValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null, 1,
				listNumber, bitIndex, 0, 3, defaultValue, 0, 0x7);
	}
	
	/**
	 * Two bits from bitIndex, range 0..3.
	 */
	private static ConfigurationParameter create2bitInteger(String name, int listNumber, int bitIndex , int defaultValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null, 1,
				listNumber, bitIndex, 0, 2, defaultValue, 0, 0x3);
	}
	
	/**
	 * Delegates with the largest unsigned 24-bit value, 0x00FFFFFF = 16777215.
	 */
	private static ConfigurationParameter create24bitInteger(String name, int listNumber, int defaultValue)
			throws NoSuchTypeConverterException {
		return create24bitInteger(name, listNumber, defaultValue, 0x00FFFFFF);
	}

	/**
	 * One byte plus six bits makes the 14-bit field. The minimum is fixed at 0 and the caller
	 * chooses the maximum.
	 */
	private static ConfigurationParameter create14bitInteger(String name, int listNumber, int bitIndex, int defaultValue, int maxValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				null, 1, listNumber, bitIndex, 1, 6, defaultValue, 0, maxValue);
	}
	
	/**
	 * Three bytes at bit index 0 with minimum 0.
	 */
	private static ConfigurationParameter create24bitInteger(String name, int listNumber, int defaultValue, int maxValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				null, 1, listNumber, 0, 3, 0, defaultValue, 0, maxValue);
	}

	/**
	 * The maximum argument comes before the minimum, and the two are passed to the constructor as
	 * minimum then maximum. The signed 24-bit converter with the given factor allows negative
	 * bounds.
	 */
	private static ConfigurationParameter create24bitDouble(String name, int listNumber, double defaultValue, double maxValue,
			double minValue, double factor) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.FLOAT, PhysicalType.INTEGER, 
				AbstractParameterFactory.getRWIOOperations(), 
				new DoubleToSignedInteger(factor, 0, 24),
				1, listNumber, 0, 3, 0, defaultValue, minValue, maxValue);
	}

	/**
	 * 16-bit signed version with the same argument order; ste passes -50.0..110.0 with factor 10.
	 */
	private static ConfigurationParameter create16bitDouble(String name, int listNumber, double defaultValue, double maxValue,
			double minValue, double factor) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.FLOAT, PhysicalType.INTEGER, 
				AbstractParameterFactory.getRWIOOperations(), 
				new DoubleToSignedInteger(factor, 0, 16),
				1, listNumber, 0, 2, 0, defaultValue, minValue, maxValue);
	}
	
	/**
	 * Create a condition parameter of type double.
	 */
	public static ConfigurationParameter createDoubleCondition(String paramName, int listNumber,
			double factor, double defaultValue, double minimumValue, double maximumValue) throws NoSuchTypeConverterException {
		// Unlike create24bitDouble, this uses DoubleToInteger rather than DoubleToSignedInteger,
		// and it takes the factor first and the minimum before the maximum.
		return new ConfigurationParameter(paramName, LogicalType.FLOAT, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				new DoubleToInteger(factor, 0), 1, listNumber, 0, 3, 0, defaultValue, minimumValue, maximumValue);
	}

	/**
	 * Create a boolean parameter.
	 */
	public static ConfigurationParameter createBoolean(String name, int listNumber, int bitIndex, boolean defaultValue)
			throws NoSuchTypeConverterException {
		// One bit at bitIndex with range false..true and no converter.
		return new ConfigurationParameter(name, LogicalType.BOOLEAN, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), null, 1,
				listNumber, bitIndex, 0, 1, defaultValue, false, true);
	}

	/**
	 * Create a parameter which represents a percentage.
	 * 
	 * @param defaultValue
	 *            percentage, as displayed to the user
	 * @param maxValue
	 *            the maximum of the displayed value
	 */
	public static ConfigurationParameter createPercentDoubleParameter(String parameterName, int listNumber, double defaultValue, double maxValue) throws NoSuchTypeConverterException{
		// One byte with factor 100 and minimum 0.0.
		return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(),
				new DoubleToInteger(100.0, 0.0), 1,listNumber,0,1,0, defaultValue,0.0,maxValue);
	}
	
	/**
	 * Create a parameter which selects a percentage in half percent steps.
	 * 
	 * @param defaultValue
	 *            percentage, as displayed to the user
	 * @param maxValue
	 *            the maximum of the displayed value
	 */
	public static ConfigurationParameter createHalfPercentDoubleParameter(String parameterName, int listNumber, double defaultValue,
			double maxValue) throws NoSuchTypeConverterException {
		// Delegates with minimum 0.0.
		return createHalfPercentDoubleParameter(parameterName, listNumber, defaultValue, 0.0, maxValue);
	}
	
	/**
	 * Create a parameter which selects a percentage in half percent steps.
	 * 
	 * @param defaultValue
	 *            percentage, as displayed to the user
	 * @param minValue
	 *            the minimum of the displayed value
	 * @param maxValue
	 *            the maximum of the displayed value
	 */
	public static ConfigurationParameter createHalfPercentDoubleParameter(String parameterName, int listNumber, double defaultValue,
			double minValue, double maxValue) throws NoSuchTypeConverterException {
		// Factor 2 makes each raw step half a percent: 50.0 is raw 100 and 99.5 is raw 199.
		return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				new DoubleToInteger(2.0, 0.0), 1, listNumber, 0, 1, 0, defaultValue, minValue, maxValue);
	}
	
	/**
	 * Create a 16 bit parameter which selects a percentage in steps of 1/500 percent.
	 * @param defaultValue percentage, as displayed to the user
	 * @param maxValue the maximum of the displayed value
	 */
	public static ConfigurationParameter create16BitPercentDoubleParameter(String parameterName, int listNumber, double defaultValue, double maxValue) throws NoSuchTypeConverterException{
		// Factor 500 on two bytes gives 1/500 of a percent per raw step; 101.0 is raw 50500.
		return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER, 
				AbstractParameterFactory.getRWIOOperations(),
				new DoubleToInteger(500.0, 0.0), 1,listNumber,0,2,0, defaultValue,0.0,maxValue);
	}
	
	/**
	 * Three bytes of list 124 with factor 100. The maximum 167772.15 is raw 16777215, the full
	 * 24-bit range, and the default 10.0 is raw 1000.
	 */
	private static ConfigurationParameter createTxTresholdPower() throws NoSuchTypeConverterException {
		return new ConfigurationParameter("TX_THRESHOLD_POWER", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(),
				new DoubleToInteger(100.0, 0.0), 1, 124, 0, 3, 0, 10.0, 0, 167772.15);
	}

	/**
	 * Two bytes of list 150 with factor 10. The maximum 65535 / 10.0 = 6553.5 is the full 16-bit
	 * range, and the .0 keeps that division in double arithmetic.
	 */
	private static ConfigurationParameter createTxTresholdEnergyCounter(double defaultValue)
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter("TX_THRESHOLD_ENERGY", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), new DoubleToInteger(10.0, 0.0), 1, 150, 0, 2, 0,
				defaultValue, 0, 65535 / 10.0);
	}
	
	/**
	 * Signed 8-bit converter: the range -128..127 matches one byte in two's complement, and the
	 * default is 70.
	 */
	private static ConfigurationParameter createOvertempLevel() throws NoSuchTypeConverterException {
		return new ConfigurationParameter("OVERTEMP_LEVEL", LogicalType.INTEGER, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(),
				new IntegerToSignedInteger(1.0, 0.0, 8), 1, 50, 0, 1, 0, 70, -128, 127);
	}
	
	/**
	 * One byte of list 51 with factor 100: 2.55 is raw 255 and the default 1.0 is raw 100.
	 */
	private static ConfigurationParameter createFuseDelay() throws NoSuchTypeConverterException {
		return new ConfigurationParameter("FUSE_DELAY", LogicalType.FLOAT, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(),
				new DoubleToInteger(100.0, 0.0), 1, 51, 0, 1, 0, 1.0, 0.0, 2.55);
	}
	
	/**
	 * Two bits at index 0 of list 152. The default equals the minimum, CURRENTDETECTION_ACTIVE,
	 * and the strings come from toString().
	 */
	private static ConfigurationParameter createCurrentDetectionBehavior() throws NoSuchTypeConverterException {
		return new ConfigurationParameter("CURRENTDETECTION_BEHAVIOR", LogicalType.ENUM, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(),
				new StringEnumToInteger(CurrentDetectionBehavior.getNames()), 1, 152, 0, 0, 2, 
				CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.toString(), 
				CurrentDetectionBehavior.CURRENTDETECTION_ACTIVE.toString(),
				CurrentDetectionBehavior.CURRENTDETECTION_INACTIVE_VALUE_OUTPUT_2.toString());
	}
	
	/**
	 * The flag picks both the name and the list number: 167 for the second combination, 146
	 * otherwise. The full byte ranges from LOGIC_INACTIVE to LOGIC_INVERSMUL with default
	 * LOGIC_OR.
	 */
	private static ConfigurationParameter createSwitchLogicCombination(boolean second) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(second ? "LOGIC_COMBINATION_2" : "LOGIC_COMBINATION", LogicalType.ENUM, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(),
				new StringEnumToInteger(SwitchLogicCombination.getNames()),
				1, second ? 167 : 146, 0, 1, 0, 
				SwitchLogicCombination.LOGIC_OR.name(),
				SwitchLogicCombination.LOGIC_INACTIVE.name(),
				SwitchLogicCombination.LOGIC_INVERSMUL.name());
	}
	
	/**
	 * Same layout using the getBslNames() set, with LOGIC_AND as the maximum.
	 */
	private static ConfigurationParameter createBslLogicCombination(boolean second) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(second ? "LOGIC_COMBINATION_2" : "LOGIC_COMBINATION", LogicalType.ENUM, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), 
				new StringEnumToInteger(SwitchLogicCombination.getBslNames()),
				1, second ? 167 : 146, 0, 1, 0, 
				SwitchLogicCombination.LOGIC_OR.name(), 
				SwitchLogicCombination.LOGIC_INACTIVE.name(),
				SwitchLogicCombination.LOGIC_AND.name());
	}
	
	/**
	 * Full byte of list 145. Names and codes come from the caller, the default is chosen by index,
	 * and the range runs from the first to the last name.
	 */
	private static ConfigurationParameter createPowerUpJt(String[] enumStrings, int[] enumValues, int defaultValueIndex) throws NoSuchTypeConverterException {
		return new ConfigurationParameter("POWERUP_JUMPTARGET", LogicalType.ENUM, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), 
				new StringEnumToInteger(enumStrings, enumValues),
				1, 145, 0, 1, 0, enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length-1]);
	}
	
	/**
	 * One byte of list 161 with factor 10: the default 0.5 is raw 5 and the maximum 25.5 is raw
	 * 255.
	 */
	private static ConfigurationParameter createChangeOverDelay()
			throws NoSuchTypeConverterException {
		return new ConfigurationParameter("CHANGE_OVER_DELAY", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), new DoubleToInteger(10.0, 0.0), 1, 161, 0, 1, 0,
				0.5, 0.0, 25.5);
	}

	/**
	 * One byte of list 165 with factor 10; the default 2.0 is raw 20.
	 */
	private static ConfigurationParameter createPositionSaveTime() throws NoSuchTypeConverterException {
		return new ConfigurationParameter("POSITION_SAVE_TIME", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), new DoubleToInteger(10.0, 0.0), 1, 165, 0, 1, 0,
				2.0, 0.0, 25.5);
	}
	
	/**
	 * Seven bits (zero bytes, seven bits) at index 0 of list 176, leaving bit 7 for
	 * ENDPOSITION_AUTO_DETECT.
	 */
	private static ConfigurationParameter createDelayCompensation(double defaultValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter("DELAY_COMPENSATION", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), new DoubleToInteger(10.0, 0.0), 1, 176, 0, 0, 7, defaultValue, 0.0, 12.7);
	}
	
	/**
	 * One byte of list 147 with factor 10. The minimum 0.1 (raw 1) excludes zero, and the maximum
	 * 25.5 is raw 255.
	 */
	private static ConfigurationParameter createSampleInterval(double defaultValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter("SAMPLE_INTERVAL", LogicalType.FLOAT, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), new DoubleToInteger(10.0, 0.0), 1, 147, 0, 1, 0, defaultValue,0.1, 25.5);
	}
	
	/**
	 * Create a parameter for the text on channel. The length is 16
	 * ASCII characters.
	 * 
	 * @param defaultValue
	 *            the default value
	 * @return the parameter for text on channel 
	 */
	private static ConfigurationParameter createText(String defaultValue) throws NoSuchTypeConverterException {
		// Sixteen bytes of list 54 through a 16-character ASCII converter. The minimum is the
		// empty string, and the maximum slot holds a pattern of sixteen characters from 0x20 to
		// 0x7E instead of a bound.
		return new ConfigurationParameter("TEXT", LogicalType.STRING, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), new AsciiStringToInteger(16), 1, 54, 0, 16, 0,
				defaultValue, "", "[0x20-0x7E]{16}");
	}
	
	/**
	 * Create a parameter for the numeric user pin.
	 * 
	 * @return the parameter for user pin 
	 */
	private static ConfigurationParameter createNumericUserPin() throws NoSuchTypeConverterException {
		// Four bytes of list 85 through a NumericStringToInteger built with 4, matching the byte
		// length. The default and minimum are empty, and the maximum slot holds a pattern for
		// eight digits.
		return new ConfigurationParameter("NUMERIC_PIN_CODE", LogicalType.STRING, PhysicalType.INTEGER,
				AbstractParameterFactory.getRWIOOperations(), 
				new NumericStringToInteger(4),  
				1, 85, 0, 4, 0, "", "", "[0-9]{8}");
	}
	
	/**
	 * One byte with the same 0.02 factor as create8bitColorTemperature and a fixed range of
	 * 1000..10000.
	 */
	private static ConfigurationParameter createHardwareColorTemperature(String name, int listNumber, int defaultValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, AbstractParameterFactory.getRWIOOperations(), new IntegerToInteger(200/10000.0, 0), 1, listNumber, 0, 1, 0, defaultValue, 1000, 10000);
	}
}
