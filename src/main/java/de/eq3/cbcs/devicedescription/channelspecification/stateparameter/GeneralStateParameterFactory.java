/*
 * Builds the catalogue of channel state parameters. fillStateParameterList puts one StateParameter
 * per ParameterMapKey into a HashMap that the caller supplies. Each key is a parameter name, plus
 * a variant string such as "blind", "shade" or "uniLight" when one name has more than one layout.
 * Each entry comes from a private static create method that combines a logical type, an
 * IOOperations mask from the two IO-operation helpers, an optional type converter and three
 * values. Writable entries also get trailing layout bytes. Loops sized by MAX_OUTPUT_LIST_SIZE,
 * addCodeUsages and addDisplayUpdateRequest generate the numbered families. No state is kept
 * between calls, and a NoSuchTypeConverterException leaves the entries already put in the map.
 */
package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.Effect;
import de.eq3.cbcs.devicedescription.channelspecification.EpaperTextColor;
import de.eq3.cbcs.devicedescription.channelspecification.OpticalSignalBehaviour;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.Repetitions;
import de.eq3.cbcs.devicedescription.channelspecification.SignalAcoustic;
import de.eq3.cbcs.devicedescription.channelspecification.SignalOptical;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColor;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColorOpticalSignal;
import de.eq3.cbcs.devicedescription.channelspecification.SoundFile;
import de.eq3.cbcs.devicedescription.channelspecification.StateParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.TextIcon;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.LinkJumpTarget;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.ShadingSpeed;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.AsciiStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolTo24BitInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToDirectExecutionTime;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.UnicodeStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.UnicodeStringWgdStateToInteger;

import java.util.HashMap;

/**
 * Every member is static and nothing is stored between calls, so the class is used through its
 * name. fillStateParameterList is the entry point. The public create methods and the
 * get...ValueName methods let other code rebuild a single entry or the same generated key names.
 */
public class GeneralStateParameterFactory extends AbstractParameterFactory {

	/**
	 * Number of entries in each of the three numbered families ON_TIME_LIST_n, COLOR_LIST_n and
	 * SOUNDFILE_LIST_n, with n running from 1 to this value. The color list index byte is 1 + 2n,
	 * so n = 12 gives 25. Any value up to 63 keeps every index byte below 128, where the (byte)
	 * cast would wrap. OUTPUT_SELECT_SIZE's upper bound of 12 is a separate literal, so raising
	 * this constant leaves that bound unchanged.
	 */
	public static final int MAX_OUTPUT_LIST_SIZE = 12;

	/**
	 * Fills the caller's map in place and returns nothing. Entries go in through HashMap.put, so
	 * the map is not cleared first and a key equal to one already present replaces it. Several
	 * parameters share a name under different variant keys; for example, three enumerations named
	 * STATE sit under the WINDOW_* variants. Lookups therefore need the full ParameterMapKey, not
	 * the parameter name alone. If a constructor throws NoSuchTypeConverterException, the method
	 * stops there and earlier entries stay in the map.
	 */
	public static void fillStateParameterList(
			HashMap<ParameterMapKey, StateParameter> stateParameterList)
			throws NoSuchTypeConverterException {
		// The unkeyed STATE entry is the read-write-event boolean from createStateParameter. The
		// READ_ONLY variant under the same name comes from StateParameterFactory instead of this
		// class.
		stateParameterList.put(new ParameterMapKey("STATE"), createStateParameter());
		
		stateParameterList.put(new ParameterMapKey("STATE", "READ_ONLY"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("STATE"));

		// ERROR_CODE keeps the whole unsigned byte range with an upper bound of 0xFF = 255. The
		// two index entries at the end reuse this helper with 250.
		stateParameterList.put(new ParameterMapKey("ERROR_CODE"), createReadEvent8bitIntegerParameter("ERROR_CODE", 0xFF));
		stateParameterList.put(new ParameterMapKey("SABOTAGE"), createReadEventBooleanBit0Parameter("SABOTAGE"));
		stateParameterList.put(new ParameterMapKey("ERROR_OVERLOAD"), createReadEventBooleanBit0Parameter("ERROR_OVERLOAD"));
		// ERROR_OVERLOAD appears under three keys, and the variant string names the bit that is
		// read. The unkeyed form uses mask 1, "bit1" uses mask 2 and "bit2" uses mask 4. A device
		// with this flag on another bit must use the matching variant key.
		stateParameterList.put(new ParameterMapKey("ERROR_OVERLOAD", "bit1"), createReadEventBooleanBit1Parameter("ERROR_OVERLOAD"));
		stateParameterList.put(new ParameterMapKey("ERROR_OVERLOAD", "bit2"), createReadEventBooleanBit2Parameter("ERROR_OVERLOAD"));
		
		// Unlike ERROR_OVERLOAD, the unkeyed ERROR_OVERHEAT reads bit 1 (mask 2), and its "bit0"
		// variant reads mask 1. ERROR_UPDATE and ERROR_UNDERVOLTAGE below follow the same pattern,
		// so the unkeyed form does not fix bit 0.
		stateParameterList.put(new ParameterMapKey("ERROR_OVERHEAT"), createReadEventBooleanBit1Parameter("ERROR_OVERHEAT"));
		stateParameterList.put(new ParameterMapKey("ERROR_OVERHEAT", "bit0"), createReadEventBooleanBit0Parameter("ERROR_OVERHEAT"));
		
		// The unkeyed ERROR_UPDATE reads bit 2 (mask 4), and the "bit1" variant reads mask 2.
		stateParameterList.put(new ParameterMapKey("ERROR_UPDATE"), createReadEventBooleanBit2Parameter("ERROR_UPDATE"));
		stateParameterList.put(new ParameterMapKey("ERROR_UPDATE", "bit1"), createReadEventBooleanBit1Parameter("ERROR_UPDATE"));
		
		stateParameterList.put(new ParameterMapKey("SENSOR_ERROR"), createReadEventBooleanBit0Parameter("SENSOR_ERROR"));
		
		stateParameterList.put(new ParameterMapKey("TEMPERATURE_OUT_OF_RANGE"), createReadEventBooleanBit0Parameter("TEMPERATURE_OUT_OF_RANGE"));
		// The bit helpers differ only in their mask. ERROR_WIND_NORTH and
		// ERROR_BUS_CONFIG_MISMATCH both use bit 6 (mask 64) and are built identically apart from
		// their name. The same holds for ERROR_WIND_COMMUNICATION and the other bit 7 flags.
		stateParameterList.put(new ParameterMapKey("ERROR_WIND_NORTH"), createReadEventBooleanBit6Parameter("ERROR_WIND_NORTH"));
		stateParameterList.put(new ParameterMapKey("ERROR_WIND_COMMUNICATION"), createReadEventBooleanBit7Parameter("ERROR_WIND_COMMUNICATION"));
		
		stateParameterList.put(new ParameterMapKey("ERROR_UNDERVOLTAGE"), createReadEventBooleanBit1Parameter("ERROR_UNDERVOLTAGE"));
		stateParameterList.put(new ParameterMapKey("ERROR_UNDERVOLTAGE", "bit0"), createReadEventBooleanBit0Parameter("ERROR_UNDERVOLTAGE"));
		
		// ERROR_POWER_FAILURE reads mask 2, and ERROR_NON_FLAT_POSITIONING reads mask 1.
		stateParameterList.put(new ParameterMapKey("ERROR_POWER_FAILURE"), createReadEventBooleanBit1Parameter("ERROR_POWER_FAILURE"));
		stateParameterList.put(new ParameterMapKey("ERROR_NON_FLAT_POSITIONING"), createReadEventBooleanBit0Parameter("ERROR_NON_FLAT_POSITIONING"));

		// The short-circuit flags step through bits 2 to 5: power on bus 1 and 2 use masks 4 and
		// 8, and the data line on bus 1 and 2 use masks 16 and 32. ERROR_RESTART_NEEDED and
		// ERROR_RELAY_FAILURE share mask 8.
		stateParameterList.put(new ParameterMapKey("ERROR_COPROCESSOR"), createReadEventBooleanBit2Parameter("ERROR_COPROCESSOR"));
		stateParameterList.put(new ParameterMapKey("ERROR_RESTART_NEEDED"), createReadEventBooleanBit3Parameter("ERROR_RESTART_NEEDED"));
		stateParameterList.put(new ParameterMapKey("ERROR_RELAY_FAILURE"), createReadEventBooleanBit3Parameter("ERROR_RELAY_FAILURE"));
		stateParameterList.put(new ParameterMapKey("ERROR_POWER_SHORT_CIRCUIT_BUS_1"), createReadEventBooleanBit2Parameter("ERROR_POWER_SHORT_CIRCUIT_BUS_1"));
		stateParameterList.put(new ParameterMapKey("ERROR_POWER_SHORT_CIRCUIT_BUS_2"), createReadEventBooleanBit3Parameter("ERROR_POWER_SHORT_CIRCUIT_BUS_2"));
		stateParameterList.put(new ParameterMapKey("ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_1"), createReadEventBooleanBit4Parameter("ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_1"));
		stateParameterList.put(new ParameterMapKey("ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_2"), createReadEventBooleanBit5Parameter("ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_2"));
		stateParameterList.put(new ParameterMapKey("ERROR_BUS_CONFIG_MISMATCH"), createReadEventBooleanBit6Parameter("ERROR_BUS_CONFIG_MISMATCH"));
		
		// SABOTAGE_STICKY, BLOCKED_TEMPORARY and BLOCKED_PERMANENT read masks 2, 4 and 8. Together
		// with SABOTAGE at mask 1, these are the raw values that the CLEAR_ERROR enumerations near
		// the end write for the same names.
		stateParameterList.put(new ParameterMapKey("SABOTAGE_STICKY"), createReadEventBooleanBit1Parameter("SABOTAGE_STICKY"));
		stateParameterList.put(new ParameterMapKey("BLOCKED_TEMPORARY"), createReadEventBooleanBit2Parameter("BLOCKED_TEMPORARY"));
		stateParameterList.put(new ParameterMapKey("BLOCKED_PERMANENT"), createReadEventBooleanBit3Parameter("BLOCKED_PERMANENT"));
		
		// The drive errors use bits 0 to 3 with masks 1, 2, 4 and 8, in the order jammed, drive,
		// communication, drive mode.
		stateParameterList.put(new ParameterMapKey("ERROR_JAMMED"), createReadEventBooleanBit0Parameter("ERROR_JAMMED"));
		stateParameterList.put(new ParameterMapKey("ERROR_DRIVE"), createReadEventBooleanBit1Parameter("ERROR_DRIVE"));
		stateParameterList.put(new ParameterMapKey("ERROR_COMMUNICATION"), createReadEventBooleanBit2Parameter("ERROR_COMMUNICATION"));
		stateParameterList.put(new ParameterMapKey("ERROR_DRIVE_MODE"), createReadEventBooleanBit3Parameter("ERROR_DRIVE_MODE"));
		
		// No value array is passed for these codes, unlike LOCK_STATE, so StringEnumToInteger gets
		// only the strings and their order. createReadEventEnumerationParameter uses BUS_OK, the
		// first element, as start value and lower bound, and ERROR_OVERLOAD, the last, as upper
		// bound. Reordering the array changes those bounds.
		final String[] daliBusErrorCodes = new String[] {
				"BUS_OK",
				"ERROR_SHORT_CIRCUIT_DETECTED",
				"ERROR_OVERLOAD"
		};
		stateParameterList.put(new ParameterMapKey("ERROR_DALI_BUS"), createReadEventEnumerationParameter("ERROR_DALI_BUS", daliBusErrorCodes));
		
		// UNREACH appears only under the "uniLight" variant and reads bit 0. The control gear,
		// lamp and limit errors that follow use masks 2, 4 and 8.
		stateParameterList.put(new ParameterMapKey("UNREACH", "uniLight"), createReadEventBooleanBit0Parameter("UNREACH"));
		stateParameterList.put(new ParameterMapKey("ERROR_CONTROL_GEAR_FAILURE"), createReadEventBooleanBit1Parameter("ERROR_CONTROL_GEAR_FAILURE"));
		stateParameterList.put(new ParameterMapKey("ERROR_LAMP_FAILURE"), createReadEventBooleanBit2Parameter("ERROR_LAMP_FAILURE"));
		stateParameterList.put(new ParameterMapKey("ERROR_LIMIT"), createReadEventBooleanBit3Parameter("ERROR_LIMIT"));
		
		// NO_ERROR, the first string, becomes start value and lower bound of ERROR_CODE_STATUS,
		// and ERROR_ENTRY, the last, becomes the upper bound. Adding a code after ERROR_ENTRY
		// moves the upper bound to that new code.
		final String[] mp3pErrorCodes = new String[] {
				"NO_ERROR",
				"ERROR_NO_SD",
				"ERROR_FILE_SYSTEM",
				"ERROR_FILE",
				"ERROR_PLAYLIST",
				"ERROR_ENTRY"
		};
		stateParameterList.put(new ParameterMapKey("ERROR_CODE_STATUS", "mp3p"), createReadEventEnumerationParameter("ERROR_CODE_STATUS", mp3pErrorCodes));
		// The four "mp3p" status flags count down from bit 7 (mask 0x80) to bit 4 (mask 16).
		// ERROR_CODE_STATUS under the same variant is a separate enumeration entry.
		stateParameterList.put(new ParameterMapKey("STATUS_FLAG_PLAYING_FILE_ACTIVE", "mp3p"), createReadEventBooleanBit7Parameter("STATUS_FLAG_PLAYING_FILE_ACTIVE"));
		stateParameterList.put(new ParameterMapKey("STATUS_FLAG_PLAYLIST_ACTIVE", "mp3p"), createReadEventBooleanBit6Parameter("STATUS_FLAG_PLAYLIST_ACTIVE"));
		stateParameterList.put(new ParameterMapKey("STATUS_FLAG_ERROR", "mp3p"), createReadEventBooleanBit5Parameter("STATUS_FLAG_ERROR"));
		stateParameterList.put(new ParameterMapKey("STATUS_FLAG_LOW_BAT", "mp3p"), createReadEventBooleanBit4Parameter("STATUS_FLAG_LOW_BAT"));

		// The unkeyed LEVEL uses the two-trailing-byte form with code 0x02 and 0x00, the same pair
		// as STATE. The "blind" entries use code 0x86 and data type 0x08 for both LEVEL and
		// LEVEL_2, so only their occurrence byte, 0 or 1, tells them apart.
		stateParameterList.put(new ParameterMapKey("LEVEL"), createLevel("LEVEL"));
		stateParameterList.put(new ParameterMapKey("LEVEL", "READ_ONLY"), createReadOnlyLevel("LEVEL"));
		stateParameterList.put(new ParameterMapKey("LEVEL", "blind"), createLevel("LEVEL", 0x86, 0));
		stateParameterList.put(new ParameterMapKey("LEVEL_2", "blind"), createLevel("LEVEL_2", 0x86, 1));
		stateParameterList.put(new ParameterMapKey("LEVEL_2", "READ_ONLY"), createReadOnlyLevel("LEVEL_2"));
		
		// Shade levels use the 16-bit helpers, whose converter takes 0xC350 = 50000 in place of
		// 200. The read-only form caps at 1.005, and the writable forms cap at 1.01 with code 0x8E
		// and data type 0x0F. SHADING_SPEED shares code 0x8E.
		stateParameterList.put(new ParameterMapKey("LEVEL", "shade_READ_ONLY"), createReadOnlyLevel16Bit("LEVEL"));
		stateParameterList.put(new ParameterMapKey("LEVEL", "shade"), createLevel16Bit("LEVEL", 0x8e, 0));
		stateParameterList.put(new ParameterMapKey("LEVEL_2", "shade"), createLevel16Bit("LEVEL_2", 0x8e, 1));
		stateParameterList.put(new ParameterMapKey("LEVEL_2", "shade_READ_ONLY"), createReadOnlyLevel16Bit("LEVEL_2"));
		stateParameterList.put(new ParameterMapKey("SHADING_SPEED"), createShadingSpeed());
		
		// Three enumerations are all named STATE. They differ in their value sets of two, three or
		// four members, and only the variant string of the key tells them apart.
		stateParameterList.put(new ParameterMapKey("STATE", "WINDOW_OPEN_CLOSED"), createStateWindowOpenClosed());
		stateParameterList.put(new ParameterMapKey("STATE", "WINDOW_OPEN_TILTED_CLOSED"), createStateWindowOpenTiltedClosed());
		stateParameterList.put(new ParameterMapKey("STATE", "WINDOW_OPEN_TILTED_CLOSED_UNKNOWN"), createStateWindowOpenTiltedClosedUnknown());
		// LEVEL under "VENTILATION" is a two-value enumeration instead of a float. It writes 0x00
		// or 0xC8 with the same 0x02/0x00 trailing pair as plain LEVEL.
		stateParameterList.put(new ParameterMapKey("LEVEL", "VENTILATION"), createLevelWindowDrive("LEVEL"));
		
		// DOOR_STATE and DOOR_COMMAND each have a "ventilation" variant with one extra member:
		// VENTILATION_POSITION = 2 or PARTIAL_OPEN = 8. Both variants of each name keep code 0x8D
		// and data type 0x06.
		stateParameterList.put(new ParameterMapKey("DOOR_STATE", "ventilation"), createDoorState(true));
		stateParameterList.put(new ParameterMapKey("DOOR_STATE"), createDoorState(false));
		stateParameterList.put(new ParameterMapKey("DOOR_COMMAND", "ventilation"), createDoorCommand(true));
		stateParameterList.put(new ParameterMapKey("DOOR_COMMAND"), createDoorCommand(false));
		
		// ON_TIME and RAMP_TIME share code 0x02 with STATE and LEVEL. Only the second trailing
		// byte differs: 0x00 for STATE and LEVEL, 0x01 for RAMP_TIME and 0x02 for ON_TIME.
		stateParameterList.put(new ParameterMapKey("ON_TIME"), createOnTimeParameter());
		stateParameterList.put(new ParameterMapKey("RAMP_TIME"), createRampTimeParameter());
		
		// COLOR has four keys that cross the two flags of createColorSelectionParameter. readOnly
		// drops WRITE, and extended picks SimpleRGBColor's extended name and value sets. A fifth
		// COLOR, the "nibble" variant, is added later from create4BitColorParameter.
		stateParameterList.put(new ParameterMapKey("COLOR", "readOnly"), createColorSelectionParameter(true, false));
		stateParameterList.put(new ParameterMapKey("COLOR"), createColorSelectionParameter(false, false));
		// The "withColor" group shares code 0x8D. LEVEL uses data type 0x08 with occurrence 0.
		// DURATION and RAMP_TIME each form a value/unit pair, at occurrences 0 and 1, and
		// RAMP_TIME_TO_OFF later uses occurrence 2. The value and unit of one pair must carry the
		// same occurrence number.
		stateParameterList.put(new ParameterMapKey("LEVEL", "withColor"), createLevel("LEVEL", 0x8d, 0));			
		stateParameterList.put(new ParameterMapKey("DURATION_VALUE", "withColor"), createDurationValueParameter(0x8d, 0, "DURATION_VALUE"));
		// Passing false selects the four-unit form that includes 10MS. The "siren" entries below
		// pass true and get only S, M and H.
		stateParameterList.put(new ParameterMapKey("DURATION_UNIT", "withColor"), createDurationUnitParameter(0x8d, 0, "DURATION_UNIT", false));
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_VALUE", "withColor"), createDurationValueParameter(0x8d, 1, "RAMP_TIME_VALUE"));
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_UNIT", "withColor"), createDurationUnitParameter(0x8d, 1, "RAMP_TIME_UNIT", false));
		stateParameterList.put(new ParameterMapKey("COLOR", "readOnlyExtended"), createColorSelectionParameter(true, true));
		stateParameterList.put(new ParameterMapKey("COLOR", "defaultExtended"), createColorSelectionParameter(false, true));
		
		// Generates ON_TIME_LIST_1..12 and COLOR_LIST_1..12 with index bytes 2n and 1 + 2n, so the
		// two lists interleave: n = 1 gives 2 and 3, and n = 12 gives 24 and 25. REPETITIONS sits
		// at index 0 and OUTPUT_SELECT_SIZE at index 1, and all of these use code 0x8D with data
		// type 0x0E.
		crateOnTimeListValues(stateParameterList, MAX_OUTPUT_LIST_SIZE);
		crateColorListValues(stateParameterList, MAX_OUTPUT_LIST_SIZE);
		
		// With outputList true, REPETITIONS takes data type 0x0E, the same as the output list
		// entries. The "interval" variant further down passes false and gets 0x0C, the same as
		// INTERVAL.
		stateParameterList.put(new ParameterMapKey("REPETITIONS"), createRepetitionParameter(0x8D, true));
		
		// Sits at index 1 of the 0x8D/0x0E layout, between REPETITIONS at 0 and ON_TIME_LIST_1 at
		// 2. Its range of 1..12 is fixed inside the helper.
		stateParameterList.put(new ParameterMapKey("OUTPUT_SELECT_SIZE"), createOutputSelectSizeParameter(0x8D));
		
		// SOUNDFILE mirrors COLOR: the readOnly flag only removes WRITE. SOUNDFILE_LIST_n then
		// uses index byte 1 + n, so n = 1..12 gives 2..13.
		stateParameterList.put(new ParameterMapKey("SOUNDFILE", "readOnly"), createSoundFileParameter(true));
		stateParameterList.put(new ParameterMapKey("SOUNDFILE"), createSoundFileParameter(false));
		crateSoundFileListValues(stateParameterList, MAX_OUTPUT_LIST_SIZE);
		
		stateParameterList.put(new ParameterMapKey("PROCESS"), createProcessParameter());
		
		// ActivityState supplies the names. Its first name becomes start value and lower bound,
		// and its last name becomes the upper bound.
		final String[] activeStateNames = ActivityState.getNames();
		stateParameterList.put(new ParameterMapKey("ACTIVITY_STATE"), createReadEventEnumerationParameter("ACTIVITY_STATE", activeStateNames));
		
		// SECTION has no converter and an upper bound of 15, the largest 4-bit value.
		stateParameterList.put(new ParameterMapKey("SECTION"), createReadEvent4bitIntegerParameter("SECTION"));
		  
		// In the electrical group, the converter's first argument and the upper bound together set
		// each range. VOLTAGE pairs 10.0 with 409.5, and 409.5 × 10 = 4095 is the 12-bit maximum.
		// CURRENT has no converter and an upper bound of 0xffff = 65535.
		stateParameterList.put(new ParameterMapKey("ENERGY_COUNTER_OVERFLOW"), StateParameterFactory.createReadEventBooleanIntegerParameter("ENERGY_COUNTER_OVERFLOW"));
		stateParameterList.put(new ParameterMapKey("ENERGY_COUNTER"), createEnergyCounter());
		stateParameterList.put(new ParameterMapKey("POWER"), createPower());
		stateParameterList.put(new ParameterMapKey("CURRENT"), createCurrent());
		stateParameterList.put(new ParameterMapKey("VOLTAGE"), createVoltage());
		// The "highRes" forms use a 100.0 converter with bound 655.33, and 655.33 × 100 = 65533.
		// OPERATING_VOLTAGE reuses the same helper under its own name.
		stateParameterList.put(new ParameterMapKey("VOLTAGE", "highRes"), createHighResolutionVoltage("VOLTAGE", 655.33));
		stateParameterList.put(new ParameterMapKey("OPERATING_VOLTAGE", "highRes"), createHighResolutionVoltage("OPERATING_VOLTAGE", 655.33));
		// "highResMio" keeps the VOLTAGE name and the 100.0 converter but caps at 12.0.
		stateParameterList.put(new ParameterMapKey("VOLTAGE", "highResMio"), createHighResolutionVoltage("VOLTAGE", 12.0));
		stateParameterList.put(new ParameterMapKey("FREQUENCY"), createFrequency());
		
		stateParameterList.put(new ParameterMapKey("TIME_OF_OPERATION"), createTimeOfOperationParameter());
		
		stateParameterList.put(new ParameterMapKey("SMOKE_DETECTOR_TEST_RESULT"), createSmokeDetectorTestResultParameter());
		stateParameterList.put(new ParameterMapKey("SMOKE_DETECTOR_ALARM_STATUS"), createSmokeDetectorAlarmStatusParameter());
		stateParameterList.put(new ParameterMapKey("SMOKE_DETECTOR_EVENT"), createSmokeDetectorEventParameter());
		// SMOKE_DETECTOR_COMMAND passes offset 0. SMOKE_DETECTOR_COMMAND_GROUP near the end reuses
		// the same names with offset 0x10 = 16, and both use code 0x82.
		stateParameterList.put(new ParameterMapKey("SMOKE_DETECTOR_COMMAND"), createSmokeDetectorCommandParameter("SMOKE_DETECTOR_COMMAND", 0));
		
		stateParameterList.put(new ParameterMapKey("MOTION"), createReadEventBooleanParameter("MOTION"));
		// MOTION_DETECTION_ACTIVE and PRESENCE_DETECTION_ACTIVE start at true, while the bounds
		// stay false and true. Both are read-write-event under code 0x02.
		stateParameterList.put(new ParameterMapKey("MOTION_DETECTION_ACTIVE"), createMotionPresenceDetectionActiveParameter("MOTION_DETECTION_ACTIVE"));
		stateParameterList.put(new ParameterMapKey("ILLUMINATION"), createIllumination("ILLUMINATION"));
		stateParameterList.put(new ParameterMapKey("CURRENT_ILLUMINATION"), createIllumination("CURRENT_ILLUMINATION"));
		// The "slo" variants and the AVERAGE, LOWEST and HIGHEST entries use the high-resolution
		// converter, 100.0 instead of 10.0, with the same 163830.0 upper bound.
		stateParameterList.put(new ParameterMapKey("CURRENT_ILLUMINATION", "slo"), createHighResolutionIllumination("CURRENT_ILLUMINATION"));
		stateParameterList.put(new ParameterMapKey("ILLUMINATION", "slo"), createHighResolutionIllumination("ILLUMINATION"));
		stateParameterList.put(new ParameterMapKey("AVERAGE_ILLUMINATION"), createHighResolutionIllumination("AVERAGE_ILLUMINATION"));
		stateParameterList.put(new ParameterMapKey("LOWEST_ILLUMINATION"), createHighResolutionIllumination("LOWEST_ILLUMINATION"));
		stateParameterList.put(new ParameterMapKey("HIGHEST_ILLUMINATION"), createHighResolutionIllumination("HIGHEST_ILLUMINATION"));
		
		stateParameterList.put(new ParameterMapKey("PRESENCE_DETECTION_STATE"), createReadEventBooleanParameter("PRESENCE_DETECTION_STATE"));
		stateParameterList.put(new ParameterMapKey("PRESENCE_DETECTION_ACTIVE"), createMotionPresenceDetectionActiveParameter("PRESENCE_DETECTION_ACTIVE"));
		
		stateParameterList.put(new ParameterMapKey("ERROR_BAD_RECHARGEABLE_BATTERY_HEALTH"), createReadEventBooleanBit1Parameter("ERROR_BAD_RECHARGEABLE_BATTERY_HEALTH"));
		  
		// The siren duration uses code 0x83, the same as the alarm selections and ZONE_n_ACTIVE,
		// with the three-unit form (oldFormat true).
		stateParameterList.put(new ParameterMapKey("DURATION_VALUE", "siren"), createDurationValueParameter(0x83, 0, "DURATION_VALUE"));
		stateParameterList.put(new ParameterMapKey("DURATION_UNIT", "siren"), createDurationUnitParameter(0x83, 0, "DURATION_UNIT", true));
		
		// Both alarm selections use code 0x83 and data type 0x06. Only the optical one passes a
		// fourth trailing byte, 0x01.
		stateParameterList.put(new ParameterMapKey("ACOUSTIC_ALARM_SELECTION"), createAcousticAlarmSelectionParameter());
		stateParameterList.put(new ParameterMapKey("OPTICAL_ALARM_SELECTION"), createOpticalAlarmSelectionParameter());
		
		// ZONE_n_ALARM entries are plain read-event booleans with no converter. ZONE_n_ACTIVE
		// below is writable and placed by createZoneActiveParameter.
		stateParameterList.put(new ParameterMapKey("ZONE_1_ALARM"), createReadEventBooleanParameter("ZONE_1_ALARM")); 
		stateParameterList.put(new ParameterMapKey("ZONE_2_ALARM"), createReadEventBooleanParameter("ZONE_2_ALARM")); 
		stateParameterList.put(new ParameterMapKey("ZONE_3_ALARM"), createReadEventBooleanParameter("ZONE_3_ALARM"));
		stateParameterList.put(new ParameterMapKey("ZONE_4_ALARM"), createReadEventBooleanParameter("ZONE_4_ALARM"));
		stateParameterList.put(new ParameterMapKey("ZONE_5_ALARM"), createReadEventBooleanParameter("ZONE_5_ALARM")); 
		stateParameterList.put(new ParameterMapKey("ZONE_6_ALARM"), createReadEventBooleanParameter("ZONE_6_ALARM"));
		stateParameterList.put(new ParameterMapKey("ZONE_7_ALARM"), createReadEventBooleanParameter("ZONE_7_ALARM"));
		
		stateParameterList.put(new ParameterMapKey("ACOUSTIC_ALARM_ACTIVE"), createReadEventBooleanParameter("ACOUSTIC_ALARM_ACTIVE"));
		stateParameterList.put(new ParameterMapKey("OPTICAL_ALARM_ACTIVE"), createReadEventBooleanParameter("OPTICAL_ALARM_ACTIVE"));
		
		// Passing the zone number lets createZoneActiveParameter choose occurrence and index. The
		// name and the number must agree, because the helper does not read the name.
		stateParameterList.put(new ParameterMapKey("ZONE_1_ACTIVE"), createZoneActiveParameter("ZONE_1_ACTIVE", 1));
		stateParameterList.put(new ParameterMapKey("ZONE_2_ACTIVE"), createZoneActiveParameter("ZONE_2_ACTIVE", 2));
		stateParameterList.put(new ParameterMapKey("ZONE_3_ACTIVE"), createZoneActiveParameter("ZONE_3_ACTIVE", 3));
		stateParameterList.put(new ParameterMapKey("ZONE_4_ACTIVE"), createZoneActiveParameter("ZONE_4_ACTIVE", 4));
		stateParameterList.put(new ParameterMapKey("ZONE_5_ACTIVE"), createZoneActiveParameter("ZONE_5_ACTIVE", 5));
		stateParameterList.put(new ParameterMapKey("ZONE_6_ACTIVE"), createZoneActiveParameter("ZONE_6_ACTIVE", 6));
		stateParameterList.put(new ParameterMapKey("ZONE_7_ACTIVE"), createZoneActiveParameter("ZONE_7_ACTIVE", 7));
		
		// These booleans come from StateParameterFactory.createReadEventBooleanIntegerParameter,
		// not from the bit-mask helpers of this class.
		stateParameterList.put(new ParameterMapKey("CHANGE_OVER"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("CHANGE_OVER"));
		stateParameterList.put(new ParameterMapKey("TEMPERATURE_LIMITER"),
				StateParameterFactory.createReadEventBooleanIntegerParameter("TEMPERATURE_LIMITER"));
		stateParameterList.put(new ParameterMapKey("EXTERNAL_CLOCK"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("EXTERNAL_CLOCK"));
		stateParameterList.put(new ParameterMapKey("HUMIDITY_LIMITER"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("HUMIDITY_LIMITER"));
		stateParameterList.put(new ParameterMapKey("TACTILE_SWITCH"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("TACTILE_SWITCH"));
		stateParameterList.put(new ParameterMapKey("DATE_TIME_UNKNOWN"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("DATE_TIME_UNKNOWN"));
		stateParameterList.put(new ParameterMapKey("HUMIDITY_ALARM"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("HUMIDITY_ALARM"));
		stateParameterList.put(new ParameterMapKey("DEW_POINT_ALARM"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("DEW_POINT_ALARM"));
		stateParameterList.put(new ParameterMapKey("EMERGENCY_OPERATION"),
				StateParameterFactory.createReadEventBooleanIntegerParameter("EMERGENCY_OPERATION"));
		stateParameterList.put(new ParameterMapKey("PRE_HUMIDITY_LIMITER"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("PRE_HUMIDITY_LIMITER"));
		stateParameterList.put(new ParameterMapKey("PASSAGE_COUNTER_OVERFLOW"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("PASSAGE_COUNTER_OVERFLOW"));
		// PASSAGE_COUNTER_VALUE has no converter and an upper bound of 127, the largest 7-bit
		// value.
		stateParameterList.put(new ParameterMapKey("PASSAGE_COUNTER_VALUE"), 
				createReadEvent7bitIntegerParameter("PASSAGE_COUNTER_VALUE"));
		stateParameterList.put(new ParameterMapKey("CURRENT_PASSAGE_DIRECTION"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("CURRENT_PASSAGE_DIRECTION"));
		stateParameterList.put(new ParameterMapKey("LAST_PASSAGE_DIRECTION"), 
				StateParameterFactory.createReadEventBooleanIntegerParameter("LAST_PASSAGE_DIRECTION"));
		// PASSAGE_SPEED and WIND_SPEED share createSpeed, with a 10.0 converter and a 200.0 upper
		// bound.
		stateParameterList.put(new ParameterMapKey("PASSAGE_SPEED"), createSpeed("PASSAGE_SPEED"));
		
		stateParameterList.put(new ParameterMapKey("SELF_CALIBRATION_RESULT"), 
				createReadEventBooleanBit0Parameter("SELF_CALIBRATION_RESULT"));
		// SELF_CALIBRATION_RESULT reads mask 1. SELF_CALIBRATION is a write-only enumeration under
		// code 0x87.
		stateParameterList.put(new ParameterMapKey("SELF_CALIBRATION"), createSelfCalibrationParameter());
		
		// The TARGET lock forms are write-only under code 0x05, with data type 0x06 for the single
		// enumeration, 0x09 for the 24-bit mask and 0x16 for the "extended" 48-bit mask. The plain
		// CHANNEL_LOCKS forms are read-event with the same two widths and no trailing bytes.
		stateParameterList.put(new ParameterMapKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCK"), createWeekProgramTargetChannelLockParameter());
		stateParameterList.put(new ParameterMapKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS"), createWeekProgramTargetChannelLocksParameter());
		stateParameterList.put(new ParameterMapKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS", "extended"), createWeekProgramTargetChannelLocks48bitParameter());
		stateParameterList.put(new ParameterMapKey("WEEK_PROGRAM_CHANNEL_LOCKS"), createWeekProgramChannelLocksParameter());
		stateParameterList.put(new ParameterMapKey("WEEK_PROGRAM_CHANNEL_LOCKS", "extended"), createWeekProgramChannelLocks48bitParameter());
		
		// The sunshine, rain and wind threshold flags each read mask 1, except HEATER_STATE, which
		// reads mask 2.
		stateParameterList.put(new ParameterMapKey("SUNSHINE_THRESHOLD_OVERRUN"), 
				createReadEventBooleanBit0Parameter("SUNSHINE_THRESHOLD_OVERRUN"));
		stateParameterList.put(new ParameterMapKey("SUNSHINEDURATION_OVERFLOW"), 
				createReadEventBooleanBit0Parameter("SUNSHINEDURATION_OVERFLOW"));
		// SUNSHINEDURATION is a 14-bit integer with an upper bound of 16383.
		stateParameterList.put(new ParameterMapKey("SUNSHINEDURATION"), 
				createReadEvent14bitIntegerParameter("SUNSHINEDURATION"));
		stateParameterList.put(new ParameterMapKey("RAINING"), 
				createReadEventBooleanBit0Parameter("RAINING"));
		stateParameterList.put(new ParameterMapKey("RAIN_COUNTER_OVERFLOW"), 
				createReadEventBooleanBit0Parameter("RAIN_COUNTER_OVERFLOW"));
		// RAIN_COUNTER uses a 10.0 converter with a 1638.0 bound, and 1638.0 × 10 = 16380.
		stateParameterList.put(new ParameterMapKey("RAIN_COUNTER"), createRainCounter());
		stateParameterList.put(new ParameterMapKey("HEATER_STATE"), 
				createReadEventBooleanBit1Parameter("HEATER_STATE"));
		stateParameterList.put(new ParameterMapKey("WIND_THRESHOLD_OVERRUN"), 
				createReadEventBooleanBit0Parameter("WIND_THRESHOLD_OVERRUN"));
		stateParameterList.put(new ParameterMapKey("WIND_SPEED"), createSpeed("WIND_SPEED"));
		stateParameterList.put(new ParameterMapKey("WIND_DIR"), createWindDirection());
		stateParameterList.put(new ParameterMapKey("WIND_DIR_RANGE"), createWindDirectionRange());
		stateParameterList.put(new ParameterMapKey("POWER_MAINS_FAILURE"), 
				createReadEventBooleanBit0Parameter("POWER_MAINS_FAILURE"));
		stateParameterList.put(new ParameterMapKey("ALARMSTATE"), 
				createReadEventBooleanBit0Parameter("ALARMSTATE"));
		// MOISTURE_DETECTED and WATERLEVEL_DETECTED read masks 2 and 4, after ALARMSTATE at mask
		// 1.
		stateParameterList.put(new ParameterMapKey("MOISTURE_DETECTED"), 
				createReadEventBooleanBit1Parameter("MOISTURE_DETECTED"));
		stateParameterList.put(new ParameterMapKey("WATERLEVEL_DETECTED"), 
				createReadEventBooleanBit2Parameter("WATERLEVEL_DETECTED"));
		
		// Each status name array is fetched once from StateParameterStatus and reused for every
		// status of that kind. All entries in a group therefore share the same value set and
		// bounds.
		final String[] norUnknOverUnderErrNames = StateParameterStatus.getNorUnknOverUnderErrNames();
		stateParameterList.put(new ParameterMapKey("LEVEL_STATUS"), 
				createReadEventEnumerationParameter("LEVEL_STATUS", norUnknOverUnderErrNames));
		stateParameterList.put(new ParameterMapKey("LEVEL_2_STATUS"), 
				createReadEventEnumerationParameter("LEVEL_2_STATUS", norUnknOverUnderErrNames));
		stateParameterList.put(new ParameterMapKey("FREQUENCY_STATUS"), 
				createReadEventEnumerationParameter("FREQUENCY_STATUS", norUnknOverUnderErrNames));
		// The "shade" variants of LEVEL_STATUS and LEVEL_2_STATUS use their own name set, keyed
		// like the shade LEVEL entries.
		final String[] shadeLevelStateNames = StateParameterStatus.getShadeLevelStateNames();
		stateParameterList.put(new ParameterMapKey("LEVEL_STATUS", "shade"), 
				createReadEventEnumerationParameter("LEVEL_STATUS", shadeLevelStateNames));
		stateParameterList.put(new ParameterMapKey("LEVEL_2_STATUS", "shade"), 
				createReadEventEnumerationParameter("LEVEL_2_STATUS", shadeLevelStateNames));
		final String[] norUnknOverUnderNames = StateParameterStatus.getNorUnknOverUnderNames();
		stateParameterList.put(new ParameterMapKey("ACTUAL_TEMPERATURE_STATUS"), 
				createReadEventEnumerationParameter("ACTUAL_TEMPERATURE_STATUS", norUnknOverUnderNames));
		stateParameterList.put(new ParameterMapKey("HUMIDITY_STATUS"), 
				createReadEventEnumerationParameter("HUMIDITY_STATUS", norUnknOverUnderNames));
		stateParameterList.put(new ParameterMapKey("FLOW_STATUS"), 
				createReadEventEnumerationParameter("FLOW_STATUS", norUnknOverUnderNames));
		// OPERATING_VOLTAGE_STATUS is the only entry here that uses the norUnknOverExternal set.
		final String[] norUnknOverExternalNames = StateParameterStatus.getNorUnknOverExternalNames();
		stateParameterList.put(new ParameterMapKey("OPERATING_VOLTAGE_STATUS"), 
				createReadEventEnumerationParameter("OPERATING_VOLTAGE_STATUS", norUnknOverExternalNames));
		final String[] norUnknOverNames = StateParameterStatus.getNorUnknOverNames();
		stateParameterList.put(new ParameterMapKey("TIME_OF_OPERATION_STATUS"), 
				createReadEventEnumerationParameter("TIME_OF_OPERATION_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("ILLUMINATION_STATUS"), 
				createReadEventEnumerationParameter("ILLUMINATION_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("CURRENT_ILLUMINATION_STATUS"), 
				createReadEventEnumerationParameter("CURRENT_ILLUMINATION_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("LOWEST_ILLUMINATION_STATUS"), 
				createReadEventEnumerationParameter("LOWEST_ILLUMINATION_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("HIGHEST_ILLUMINATION_STATUS"), 
				createReadEventEnumerationParameter("HIGHEST_ILLUMINATION_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("AVERAGE_ILLUMINATION_STATUS"), 
				createReadEventEnumerationParameter("AVERAGE_ILLUMINATION_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("WIND_DIR_RANGE_STATUS"), 
				createReadEventEnumerationParameter("WIND_DIR_RANGE_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("WIND_SPEED_STATUS"), 
				createReadEventEnumerationParameter("WIND_SPEED_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("PASSAGE_SPEED_STATUS"), 
				createReadEventEnumerationParameter("PASSAGE_SPEED_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("POWER_STATUS"), 
				createReadEventEnumerationParameter("POWER_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("CURRENT_STATUS"), 
				createReadEventEnumerationParameter("CURRENT_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("VOLTAGE_STATUS"), 
				createReadEventEnumerationParameter("VOLTAGE_STATUS", norUnknOverNames));
		
		// SECTION, RAIN_COUNTER, WIND_DIR, the color statuses and the two gas statuses share one
		// name array.
		final String[] norUnknNames = StateParameterStatus.getNorUnknNames();
		stateParameterList.put(new ParameterMapKey("SECTION_STATUS"), 
				createReadEventEnumerationParameter("SECTION_STATUS", norUnknNames));
		stateParameterList.put(new ParameterMapKey("RAIN_COUNTER_STATUS"), 
				createReadEventEnumerationParameter("RAIN_COUNTER_STATUS", norUnknNames));
		stateParameterList.put(new ParameterMapKey("WIND_DIR_STATUS"), 
				createReadEventEnumerationParameter("WIND_DIR_STATUS", norUnknNames));
		stateParameterList.put(new ParameterMapKey("COLOR_STATUS"), 
				createReadEventEnumerationParameter("COLOR_STATUS", norUnknNames));
		stateParameterList.put(new ParameterMapKey("SATURATION_STATUS"), 
				createReadEventEnumerationParameter("SATURATION_STATUS", norUnknNames));
		stateParameterList.put(new ParameterMapKey("HUE_STATUS"), 
				createReadEventEnumerationParameter("HUE_STATUS", norUnknNames));
		stateParameterList.put(new ParameterMapKey("COLOR_TEMPERATURE_STATUS"), 
				createReadEventEnumerationParameter("COLOR_TEMPERATURE_STATUS", norUnknNames));
		
			
		stateParameterList.put(new ParameterMapKey("VOLATILE_ORGANIC_COMPOUNDS_STATUS"), 
				createReadEventEnumerationParameter("VOLATILE_ORGANIC_COMPOUNDS_STATUS", norUnknNames));
		stateParameterList.put(new ParameterMapKey("NITROGEN_OXIDE_STATUS"), 
				createReadEventEnumerationParameter("NITROGEN_OXIDE_STATUS", norUnknNames));
		
		// PWM_LEVEL uses the same one-argument createLevel as LEVEL, code 0x02 and 0x00, so it is
		// built identically apart from its name. Its status uses the same set as LEVEL_STATUS.
		stateParameterList.put(new ParameterMapKey("PWM_LEVEL"), createLevel("PWM_LEVEL"));
		stateParameterList.put(new ParameterMapKey("PWM_LEVEL_STATUS"), 
				createReadEventEnumerationParameter("PWM_LEVEL_STATUS", norUnknOverUnderErrNames));
			  
		// ROTARY_PUSH_WHEEL_USED reads mask 2, and CONTROL_MODE_CENTRAL reads mask 16.
		stateParameterList.put(new ParameterMapKey("ROTARY_PUSH_WHEEL_USED"), 
				createReadEventBooleanBit1Parameter("ROTARY_PUSH_WHEEL_USED"));
		stateParameterList.put(new ParameterMapKey("CONTROL_MODE_CENTRAL"), 
				createReadEventBooleanBit4Parameter("CONTROL_MODE_CENTRAL"));
		
		// Every DISPLAY_DATA_* entry uses code 0x8B and data type 0x0D, and the second trailing
		// byte gives the field index. The indexes are: ID 0, text color 1, background 2, icon 3,
		// alignment 4, commit 5, string 6. The "two" and "five" ID variants differ only in their
		// upper bound.
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_ID", "two"), createDisplayDataIDParameter(1, 2));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_ID", "five"), createDisplayDataIDParameter(1, 5));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_TEXT_COLOR"), createDisplayDataNibbleParameter("DISPLAY_DATA_TEXT_COLOR", 1));
		// The "epaper" variants replace the 0..15 integer with an enumeration built from
		// EpaperTextColor.getNames(3) or getNames(2), and keep the field index.
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_TEXT_COLOR", "epaper"), 
				createDisplayDataColorParameter("DISPLAY_DATA_TEXT_COLOR", 1, EpaperTextColor.getNames(3)));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_TEXT_COLOR", "epaper_duocolor"), 
				createDisplayDataColorParameter("DISPLAY_DATA_TEXT_COLOR", 1, EpaperTextColor.getNames(2)));
		
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_BACKGROUND_COLOR"), createDisplayDataNibbleParameter("DISPLAY_DATA_BACKGROUND_COLOR", 2));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_BACKGROUND_COLOR", "epaper"), 
				createDisplayDataColorParameter("DISPLAY_DATA_BACKGROUND_COLOR", 2, EpaperTextColor.getNames(3)));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_BACKGROUND_COLOR", "epaper_duocolor"), 
				createDisplayDataColorParameter("DISPLAY_DATA_BACKGROUND_COLOR", 2, EpaperTextColor.getNames(2)));
		
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_ICON"), createDisplayDataNibbleParameter("DISPLAY_DATA_ICON", 3));
		// The epaper icon keeps index 3 but takes its names from TextIcon.
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_ICON", "epaper"), 
				createDisplayDataColorParameter("DISPLAY_DATA_ICON", 3, TextIcon.getNames()));
		
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_ALIGNMENT"), createDisplayDataAlignmentParameter());
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_COMMIT"), createDisplayDataCommitParameter());
		
		// For strings, the third value is a pattern string, not a number. The ascii flag picks
		// AsciiStringToInteger or UnicodeStringToInteger. The "wgd" variant has its own converter
		// and pattern but keeps code 0x8B, index 6 and type 0x0D.
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_STRING"), createDisplayDataStringParameter("[0x20-0x7E]{16}", true));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_STRING", "bwth"), createDisplayDataStringParameter("(([0-9 ]{2}[.: ][0-9 ][. ][0-9 ][^ ])|([0-9 ]{2}[% ]))", true));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_STRING", "utf8"), createDisplayDataStringParameter("[U+00-U+FF]{16}", false));
		stateParameterList.put(new ParameterMapKey("DISPLAY_DATA_STRING", "wgd"), createWgdIndoorClimateDisplayDataStringParameter("[U+00-U+FF]{14}[0-9A-F]{0,4}"));
		
		stateParameterList.put(new ParameterMapKey("ACOUSTIC_NOTIFICATION_SELECTION"), createAcousticNotificationSelectionParameter());
		
		// The "interval" REPETITIONS and INTERVAL share code 0x8C and data type 0x0C, at indexes 0
		// and 1. ACOUSTIC_NOTIFICATION_SELECTION also uses code 0x8C, with type 0x06.
		stateParameterList.put(new ParameterMapKey("REPETITIONS", "interval"), createRepetitionParameter(0x8C, false));
		stateParameterList.put(new ParameterMapKey("INTERVAL"), createIntervalParameter(0x8C));
		
		// IP_ADDRESS is a read-event string decoded with AsciiStringToInteger.
		stateParameterList.put(new ParameterMapKey("IP_ADDRESS"), createReadEventStringParameter("IP_ADDRESS"));
		
		// DUTY_CYCLE_LEVEL and CARRIER_SENSE_LEVEL are read-only with converter factor 2.0 and
		// bound 100.0. Since 100.0 × 2.0 = 200, the top of this range meets the 200 used by the
		// level converters.
		stateParameterList.put(new ParameterMapKey("DUTY_CYCLE_LEVEL"), createReadOnlyPercentage("DUTY_CYCLE_LEVEL", 100.0));
		stateParameterList.put(new ParameterMapKey("CARRIER_SENSE_LEVEL"), createReadOnlyPercentage("CARRIER_SENSE_LEVEL", 100.0));
		
		final String[] keyPressEnumvalues = new String[] {
				"SHORT_KEY_PRESS",
				"LONG_KEY_PRESS_START",
				"LONG_KEY_PRESS_RELEASE"
		};
		// ACCESS_POINT_KEYPRESS is event-only: its mask holds EVENT but neither READ nor WRITE.
		// SHORT_KEY_PRESS is the start value and lower bound.
		stateParameterList.put(new ParameterMapKey("ACCESS_POINT_KEYPRESS"), createEventEnumerationParameter("ACCESS_POINT_KEYPRESS", keyPressEnumvalues));

		// Each particulate value comes with a status that uses the norUnknOver set. Mass and
		// number concentrations share the same 10.0 converter and 6553.5 bound.
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_2_5_STATUS"), createReadEventEnumerationParameter("MASS_CONCENTRATION_PM_2_5_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_2_5"), createMassConcentrationParameter("MASS_CONCENTRATION_PM_2_5"));
		stateParameterList.put(new ParameterMapKey("NUMBER_CONCENTRATION_PM_2_5_STATUS"), createReadEventEnumerationParameter("NUMBER_CONCENTRATION_PM_2_5_STATUS", norUnknOverNames));	  
		stateParameterList.put(new ParameterMapKey("NUMBER_CONCENTRATION_PM_2_5"), createNumberConcentrationParameter("NUMBER_CONCENTRATION_PM_2_5"));
		
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_10_STATUS"), createReadEventEnumerationParameter("MASS_CONCENTRATION_PM_10_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_10"), createMassConcentrationParameter("MASS_CONCENTRATION_PM_10"));
		stateParameterList.put(new ParameterMapKey("NUMBER_CONCENTRATION_PM_10_STATUS"), createReadEventEnumerationParameter("NUMBER_CONCENTRATION_PM_10_STATUS", norUnknOverNames));	  
		stateParameterList.put(new ParameterMapKey("NUMBER_CONCENTRATION_PM_10"), createNumberConcentrationParameter("NUMBER_CONCENTRATION_PM_10"));
		
		stateParameterList.put(new ParameterMapKey("TYPICAL_PARTICLE_SIZE_STATUS"), createReadEventEnumerationParameter("TYPICAL_PARTICLE_SIZE_STATUS", norUnknOverNames));
		// TYPICAL_PARTICLE_SIZE uses a 100.0 converter with bound 655.35, and 655.35 × 100 =
		// 65535.
		stateParameterList.put(new ParameterMapKey("TYPICAL_PARTICLE_SIZE"), createTypicalParticleSizeParameter("TYPICAL_PARTICLE_SIZE"));

		stateParameterList.put(new ParameterMapKey("LOCK_TARGET_LEVEL"), createLockTargetLevelParameter());
		
		// The strings and values pair by position, so both arrays must keep the same length and
		// order: UNKNOWN is 0xFF, LOCKED is 0 and UNLOCKED is 0xC8 = 200. UNKNOWN, listed first,
		// becomes start value and lower bound. LOCK_TARGET_LEVEL writes 0xFF for OPEN, so the same
		// raw value reads as UNKNOWN here.
		final String[] enumStrings = new String[]{
				StateParameterStatus.UNKNOWN.name(), 
				"LOCKED","UNLOCKED"
				};
		final int[] enumValues = new int[]{
				0xFF, 0, 0xC8
		};
		stateParameterList.put(new ParameterMapKey("LOCK_STATE"), createReadEventStringEnumToIntegerParameter("LOCK_STATE", enumStrings, enumValues));
		// ACCESS_AUTHORIZATION is write-only with DISABLE 0 and ENABLE 0xC8, under code 0x02 like
		// STATE.
		stateParameterList.put(new ParameterMapKey("ACCESS_AUTHORIZATION"), createAccessTargetLevelParameter());
		
		// WP_OPTIONS is read-write-event with NOP 0, ON 1 and OFF 2, under code 0x8D and data type
		// 0x10.
		stateParameterList.put(new ParameterMapKey("WP_OPTIONS"), createWPOptionsParameter());

		// The sensor errors use bits 0 to 3: temperature/humidity measurement, particulate
		// measurement, particulate sensor communication, then temperature/humidity sensor
		// communication.
		stateParameterList.put(new ParameterMapKey("ERROR_TEMP_OR_HUMIDITY_MEASUREMENT"), createReadEventBooleanBit0Parameter("ERROR_TEMP_OR_HUMIDITY_MEASUREMENT"));
		stateParameterList.put(new ParameterMapKey("ERROR_PARTICULATE_MATTER_MEASUREMENT"), createReadEventBooleanBit1Parameter("ERROR_PARTICULATE_MATTER_MEASUREMENT"));
		
		stateParameterList.put(new ParameterMapKey("ERROR_COMMUNICATION_PARTICULATE_MATTER_SENSOR"), createReadEventBooleanBit2Parameter("ERROR_COMMUNICATION_PARTICULATE_MATTER_SENSOR"));
		stateParameterList.put(new ParameterMapKey("ERROR_COMMUNICATION_TEMP_AND_HUMIDITY_SENSOR"), createReadEventBooleanBit3Parameter("ERROR_COMMUNICATION_TEMP_AND_HUMIDITY_SENSOR"));
		
		stateParameterList.put(new ParameterMapKey("NUMBER_CONCENTRATION_PM_1_STATUS"), createReadEventEnumerationParameter("NUMBER_CONCENTRATION_PM_1_STATUS", norUnknOverNames));	  
		stateParameterList.put(new ParameterMapKey("NUMBER_CONCENTRATION_PM_1"), createNumberConcentrationParameter("NUMBER_CONCENTRATION_PM_1"));
		
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_1_STATUS"), createReadEventEnumerationParameter("MASS_CONCENTRATION_PM_1_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_1"), createMassConcentrationParameter("MASS_CONCENTRATION_PM_1"));
		
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_1_24H_AVERAGE_STATUS"), createReadEventEnumerationParameter("MASS_CONCENTRATION_PM_1_24H_AVERAGE_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_1_24H_AVERAGE"), createMassConcentrationParameter("MASS_CONCENTRATION_PM_1_24H_AVERAGE"));
		
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_2_5_24H_AVERAGE_STATUS"), createReadEventEnumerationParameter("MASS_CONCENTRATION_PM_2_5_24H_AVERAGE_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_2_5_24H_AVERAGE"), createMassConcentrationParameter("MASS_CONCENTRATION_PM_2_5_24H_AVERAGE"));
		
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_10_24H_AVERAGE_STATUS"), createReadEventEnumerationParameter("MASS_CONCENTRATION_PM_10_24H_AVERAGE_STATUS", norUnknOverNames));
		stateParameterList.put(new ParameterMapKey("MASS_CONCENTRATION_PM_10_24H_AVERAGE"), createMassConcentrationParameter("MASS_CONCENTRATION_PM_10_24H_AVERAGE"));
		
		// ABSOLUTE_ANGLE is a plain integer from 0 to 255 with no converter.
		stateParameterList.put(new ParameterMapKey("ABSOLUTE_ANGLE"), createAbsoluteAngleParameter("ABSOLUTE_ANGLE"));
		stateParameterList.put(new ParameterMapKey("ABSOLUTE_ANGLE_STATUS"), createReadEventEnumerationParameter("ABSOLUTE_ANGLE_STATUS", norUnknNames));
		
		// COLOR "nibble" is read-write-event with names and values from
		// SimpleRGBColorOpticalSignal. COLOR_BEHAVIOUR gets OpticalSignalBehaviour values for bit
		// index 4. Both use code 0x8D, index 0 and type 0x06.
		stateParameterList.put(new ParameterMapKey("COLOR", "nibble"), create4BitColorParameter());
		stateParameterList.put(new ParameterMapKey("COLOR_BEHAVIOUR"), createOpticalSignalBehaviourParameter(4));
		stateParameterList.put(new ParameterMapKey("COLOR_BEHAVIOUR_STATUS"), createReadEventEnumerationParameter("COLOR_BEHAVIOUR_STATUS", norUnknNames));	
		
		// RAMP_TIME_TO_OFF takes occurrence 2 of the "withColor" duration layout, after DURATION
		// at 0 and RAMP_TIME at 1.
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_TO_OFF_VALUE", "withColor"), createDurationValueParameter(0x8D, 2, "RAMP_TIME_TO_OFF_VALUE"));
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_TO_OFF_UNIT", "withColor"), createDurationUnitParameter(0x8D, 2, "RAMP_TIME_TO_OFF_UNIT", false));
		
		// CONCENTRATION uses a 100.0 converter with a 163830.0 bound, the same as the
		// high-resolution illumination.
		stateParameterList.put(new ParameterMapKey("CONCENTRATION"), createConcentration("CONCENTRATION"));
		stateParameterList.put(new ParameterMapKey("CONCENTRATION_STATUS"), createReadEventEnumerationParameter("CONCENTRATION_STATUS", norUnknOverNames));
		
		stateParameterList.put(new ParameterMapKey("ERROR_DEGRADED_CHAMBER"), createReadEventBooleanBit0Parameter("ERROR_DEGRADED_CHAMBER"));
		
		// CODE_COMMAND and the writable CODE_ID entries share code 0x8F. The three CODE_ID keys
		// differ in range: the default is 0..30, "fwi" is 1..21, and "wkp" is read-only 1..8 with
		// IntegerToInteger(1.0, -1.0).
		stateParameterList.put(new ParameterMapKey("CODE_COMMAND"), createCodeCommand());
		stateParameterList.put(new ParameterMapKey("CODE_ID"), createCodeId(0, 30));
		stateParameterList.put(new ParameterMapKey("CODE_ID", "fwi"), createCodeId(1, 21));
		stateParameterList.put(new ParameterMapKey("CODE_ID", "wkp"), createReadOnlyCodeId(1, 8, -1.0));
		// CODE_STATE has two value sets: the plain key uses CodeState's non-optional names, and
		// "fwi" uses all names.
		stateParameterList.put(new ParameterMapKey("CODE_STATE"), createReadEventEnumerationParameter("CODE_STATE", CodeState.getNonOptionalNames()));
		stateParameterList.put(new ParameterMapKey("CODE_STATE", "fwi"), createReadEventEnumerationParameter("CODE_STATE", CodeState.getAllNames()));
		// Adds CODE_USED_00..23 under plain keys and CODE_USED_01..20 under "min_one".
		addCodeUsages(stateParameterList);

		// The fwi set's ALL value 0x0E equals 0x02 | 0x04 | 0x08, the OR of its three bits.
		final String[] clearErrorFwiStrings = new String[]{
				"SABOTAGE_STICKY", 
				"BLOCKED_TEMPORARY",
				"BLOCKED_PERMANENT",
				"ALL"
				};
		final int[] clearErrorFwiValues = new int[]{
				0x02, 0x04, 0x08, 0x0E
		};
		// The wkp set adds SABOTAGE = 0x01, so its ALL is 0x0F. These bits match the masks read
		// above for SABOTAGE (1), SABOTAGE_STICKY (2), BLOCKED_TEMPORARY (4) and BLOCKED_PERMANENT
		// (8).
		final String[] clearErrorWkpStrings = new String[]{
				"SABOTAGE", 
				"SABOTAGE_STICKY", 
				"BLOCKED_TEMPORARY",
				"BLOCKED_PERMANENT",
				"ALL"
				};
		final int[] clearErrorWkpValues = new int[]{
				0x01, 0x02, 0x04, 0x08, 0x0F};
		// Both CLEAR_ERROR variants share one helper and differ only in their string and value
		// arrays, which pair by position.
		stateParameterList.put(new ParameterMapKey("CLEAR_ERROR", "fwi"), createClearError(clearErrorFwiStrings, clearErrorFwiValues));
		stateParameterList.put(new ParameterMapKey("CLEAR_ERROR", "wkp"), createClearError(clearErrorWkpStrings, clearErrorWkpValues));

		// USER_AUTHORIZATION_01..08 map to bits 0..7: _01 reads mask 1 and _08 reads mask 0x80.
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_01"), createReadEventBooleanBit0Parameter("USER_AUTHORIZATION_01"));
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_02"), createReadEventBooleanBit1Parameter("USER_AUTHORIZATION_02"));
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_03"), createReadEventBooleanBit2Parameter("USER_AUTHORIZATION_03"));
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_04"), createReadEventBooleanBit3Parameter("USER_AUTHORIZATION_04"));
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_05"), createReadEventBooleanBit4Parameter("USER_AUTHORIZATION_05"));
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_06"), createReadEventBooleanBit5Parameter("USER_AUTHORIZATION_06"));
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_07"), createReadEventBooleanBit6Parameter("USER_AUTHORIZATION_07"));
		stateParameterList.put(new ParameterMapKey("USER_AUTHORIZATION_08"), createReadEventBooleanBit7Parameter("USER_AUTHORIZATION_08"));

		stateParameterList.put(new ParameterMapKey("BURST_LIMIT_WARNING"), createReadEventBooleanParameter("BURST_LIMIT_WARNING"));
		
		// Adds three DISPLAY_UPDATE_REQUEST_nn families: plain 00..23, and under "odd" both 01..47
		// and 49..87.
		addDisplayUpdateRequest(stateParameterList);
		
		// SMOKE_LEVEL and DIRT_LEVEL exist only as read-only levels with the 1.01 bound.
		stateParameterList.put(new ParameterMapKey("SMOKE_LEVEL", "READ_ONLY"), createReadOnlyLevel("SMOKE_LEVEL"));
		stateParameterList.put(new ParameterMapKey("DIRT_LEVEL", "READ_ONLY"), createReadOnlyLevel("DIRT_LEVEL"));
		
		// COMMAND_GROUP_1..8 are write-only booleans under code 0x82 and data type 0x12, with bit
		// position i - 1. COMMAND_GROUP_1 uses bit 0 and COMMAND_GROUP_8 uses bit 7.
		for (int i = 1; i <= 8; i++) {
			final StateParameter stateParameter = createWriteBooleanParameter("COMMAND_GROUP_" + i, (byte) (i - 1), (byte) 0x82, (byte) 0x12);
			stateParameterList.put(new ParameterMapKey("COMMAND_GROUP_" + i), stateParameter);
		}
		
		// The group form uses the SMOKE_DETECTOR_COMMAND names with offset 0x10 instead of 0.
		stateParameterList.put(new ParameterMapKey("SMOKE_DETECTOR_COMMAND_GROUP"), createSmokeDetectorCommandParameter("SMOKE_DETECTOR_COMMAND_GROUP", 0x10));
		
		// The "uniLight" group shares code 0x90. LEVEL and SATURATION come from createLevel with
		// type 0x08 at occurrences 0 and 1, HUE has type 0x13 and COLOR_TEMPERATURE type 0x14. The
		// duration and ramp pairs use type 0x01 at occurrences 0, 1 and 2.
		stateParameterList.put(new ParameterMapKey("LEVEL", "uniLight"), createLevel("LEVEL", 0x90, 0));
		stateParameterList.put(new ParameterMapKey("SATURATION"), createLevel("SATURATION", 0x90, 1));
		stateParameterList.put(new ParameterMapKey("HUE"), createHue("HUE", 0x90, 0));
		stateParameterList.put(new ParameterMapKey("DURATION_VALUE", "uniLight"), createDurationValueParameter(0x90, 0, "DURATION_VALUE"));
		stateParameterList.put(new ParameterMapKey("DURATION_UNIT", "uniLight"), createDurationUnitParameter(0x90, 0, "DURATION_UNIT", false));
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_VALUE", "uniLight"), createDurationValueParameter(0x90, 1, "RAMP_TIME_VALUE"));
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_UNIT", "uniLight"), createDurationUnitParameter(0x90, 1, "RAMP_TIME_UNIT", false));
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_TO_OFF_VALUE", "uniLight"), createDurationValueParameter(0x90, 2, "RAMP_TIME_TO_OFF_VALUE"));
		stateParameterList.put(new ParameterMapKey("RAMP_TIME_TO_OFF_UNIT", "uniLight"), createDurationUnitParameter(0x90, 2, "RAMP_TIME_TO_OFF_UNIT", false));
		stateParameterList.put(new ParameterMapKey("COLOR_TEMPERATURE"), createColorTemperature("COLOR_TEMPERATURE", 0x90, 0));
		

		// EFFECT is a write-only enumeration from Effect's names and values under code 0x90 and
		// type 0x06.
		stateParameterList.put(new ParameterMapKey("EFFECT"), createEffectParameter("EFFECT", 0x90));

		// DIM2WARM_STATE reads mask 1, and HUMAN_CENTRIC_LIGHT_STATE reads mask 2.
		stateParameterList.put(new ParameterMapKey("DIM2WARM_STATE"), createReadEventBooleanBit0Parameter("DIM2WARM_STATE"));
		stateParameterList.put(new ParameterMapKey("HUMAN_CENTRIC_LIGHT_STATE"), createReadEventBooleanBit1Parameter("HUMAN_CENTRIC_LIGHT_STATE"));
		
		stateParameterList.put(new ParameterMapKey("FLOW"), createFlow16bit());
		
		// Both index values cap at 250, below ERROR_CODE's 255.
		stateParameterList.put(new ParameterMapKey("VOLATILE_ORGANIC_COMPOUNDS_INDEX"), createReadEvent8bitIntegerParameter("VOLATILE_ORGANIC_COMPOUNDS_INDEX", 250));
		stateParameterList.put(new ParameterMapKey("NITROGEN_OXIDE_INDEX"), createReadEvent8bitIntegerParameter("NITROGEN_OXIDE_INDEX", 250));
		
	}

	/**
	 * Combines READ and EVENT with a bitwise OR. The compound |= narrows back to byte implicitly,
	 * so the IOOperations constants combine as flags in a single byte.
	 */
	private static byte getReadEventIOOperation() {
		byte ops = IOOperations.READ;
		ops |= IOOperations.EVENT;
		return ops;
	}

	/**
	 * Adds WRITE to the read-event mask for parameters that are both set and reported. Write-only
	 * parameters skip both helpers and use IOOperations.WRITE alone.
	 */
	private static byte getReadWriteEventIOOperation() {
		byte ops = getReadEventIOOperation();
		ops |= IOOperations.WRITE;
		return ops;
	}
	
	/**
	 * Writable float level from 0.0 to 1.01 with start 0.0 and converter DoubleToInteger(200.0,
	 * 0.0). Its trailing pair 0x02, 0x00 is the same as STATE's, so plain LEVEL and STATE differ
	 * in logical type and converter, not in those bytes. 1.01 × 200 = 202, still within an
	 * unsigned byte.
	 */
	private static StateParameter createLevel(final String parameterName) throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(200.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(1.01),
				(byte) 0x02,
				(byte) 0x00);
		return parameter;
	}
	
	/**
	 * Delegates with 1.01, the same upper bound as the writable level.
	 */
	private static StateParameter createReadOnlyLevel(final String parameterName) throws NoSuchTypeConverterException {
		return createReadOnlyLevel(parameterName, 1.01);
	}
	
	/**
	 * Read-event only, so no trailing bytes are passed. It uses the same 200.0 converter as
	 * createLevel, and the caller sets the upper bound.
	 */
	private static StateParameter createReadOnlyLevel(final String parameterName, final double maxValue) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(200.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(maxValue));
		return parameter;
	}
	
	/**
	 * Same shape as createReadOnlyLevel, but with converter factor 2.0 instead of 200.0. Both
	 * callers pass 100.0 as the bound.
	 */
	private static StateParameter createReadOnlyPercentage(final String parameterName, double maxValue) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(2.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(maxValue));
		return parameter;
	}

	/**
	 * Direct-execution level whose trailing bytes are the execution code, index 0x00, data type
	 * 0x08 and the occurrence. The occurrence separates entries that share code and type, such as
	 * LEVEL (0) and SATURATION (1) under 0x90. Casting to byte keeps the bit pattern, so 0x86 or
	 * 0x90 become negative bytes with the same bits.
	 */
	private static StateParameter createLevel(final String parameterName, final int directExecutionCode, final int dataTypeOccurence) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(200.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(1.01),
				(byte) directExecutionCode,
				(byte) 0x00,
				(byte) 0x08,
				(byte) dataTypeOccurence);
		return parameter;
	}
	
	/**
	 * HUE is a plain integer with no converter, start and lower bound 0, upper bound 361 and data
	 * type 0x13. It is otherwise laid out like createLevel.
	 */
	private static StateParameter createHue(final String parameterName, final int directExecutionCode, final int dataTypeOccurence)
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(361),
				(byte) directExecutionCode,
				(byte) 0x00,
				(byte) 0x13,
				(byte) dataTypeOccurence);
		return parameter;
	}
	
	/**
	 * Integer color temperature from 1000 to 10200, starting at 1000, with IntegerToInteger(0.02,
	 * 0.0) and data type 0x14. It is laid out like createHue apart from type and converter.
	 */
	private static StateParameter createColorTemperature(final String parameterName, final int directExecutionCode, final int dataTypeOccurence)
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new IntegerToInteger(0.02, 0.0),
				Integer.valueOf(1000),
				Integer.valueOf(1000),
				Integer.valueOf(10200),
				(byte) directExecutionCode,
				(byte) 0x00,
				(byte) 0x14,
				(byte) dataTypeOccurence);
		return parameter;
	}
	
	/**
	 * 16-bit read-only level with converter factor 0xC350 = 50000 and upper bound 1.005 instead of
	 * 1.01. There are no trailing bytes.
	 */
	private static StateParameter createReadOnlyLevel16Bit(final String parameterName) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(0xC350, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(1.005));
		return parameter;
	}

	/**
	 * Writable 16-bit level with data type 0x0F instead of the 8-bit form's 0x08; otherwise it
	 * matches createLevel(name, code, occurrence).
	 */
	private static StateParameter createLevel16Bit(final String parameterName, final int directExecutionCode, final int dataTypeOccurence) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(0xC350, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(1.01),
				(byte) directExecutionCode,
				(byte) 0x00,
				(byte) 0x0F,
				(byte) dataTypeOccurence);
		return parameter;
	}

	/**
	 * Write-only enumeration from ShadingSpeed's names. The extra 1 given to StringEnumToInteger
	 * sits where createSmokeDetectorCommandParameter passes its offset. Code 0x8E matches the
	 * writable shade levels, and the data type is 0x06.
	 */
	private static StateParameter createShadingSpeed() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumerationValues = ShadingSpeed.getNames();
		final StateParameter parameter = new StateParameter(
				"SHADING_SPEED",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumerationValues, 1),
				enumerationValues[0],
				enumerationValues[0],
				enumerationValues[enumerationValues.length - 1],
				(byte) 0x8E,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}

	/**
	 * Boolean STATE carried as an integer. The two four-byte arrays given to BoolToInteger differ
	 * only in their last byte, 200 (0xC8) against 0. These are the same raw values that
	 * LevelWindowDrive and ACCESS_AUTHORIZATION assign to their two members. The method is public
	 * so other code can build an identical entry.
	 */
	public static StateParameter createStateParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"STATE",
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger(new byte[] { 0, 0, 0, (byte) 200 }, new byte[] { 0, 0, 0, 0  }),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true),				
				(byte) 0x02,
				(byte) 0x00);
		return parameter;
	}
	
	/**
	 * Same as createStateParameter, except the start value is true; the bounds stay false and
	 * true.
	 */
	private static StateParameter createMotionPresenceDetectionActiveParameter(String parameterName) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger(new byte[] { 0, 0, 0, (byte) 200 }, new byte[] { 0, 0, 0, 0  }),
				Boolean.valueOf(true),
				Boolean.valueOf(false),
				Boolean.valueOf(true),				
				(byte) 0x02,
				(byte) 0x00);
		return parameter;
	}

	/**
	 * Write-only ramp time from 0.0 to 858E4 (8,580,000) with DoubleToDirectExecutionTime and
	 * start 0.5. Its second trailing byte, 0x01, separates it from ON_TIME (0x02) under the shared
	 * code 0x02.
	 */
	public static StateParameter createRampTimeParameter() 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"RAMP_TIME",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToDirectExecutionTime(),
				Double.valueOf(0.5),
				Double.valueOf(0.0),
				Double.valueOf(858E4),
				(byte) 0x02,
				(byte) 0x01);
		return parameter;
	}
	
	/**
	 * Same as createRampTimeParameter, but the start value is 0.0 and the second trailing byte is
	 * 0x02.
	 */
	public static StateParameter createOnTimeParameter() 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"ON_TIME",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToDirectExecutionTime(),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(858E4),
				(byte) 0x02,
				(byte) 0x02);
		return parameter;
	}
	
	/**
	 * Generic read-event enumeration. Element 0 is the start value and lower bound, and the last
	 * element is the upper bound, so a one-element array gives all three the same value. An empty
	 * array throws ArrayIndexOutOfBoundsException before any StateParameter is built. No value
	 * array is passed, unlike createReadEventStringEnumToIntegerParameter.
	 */
	private static StateParameter createReadEventEnumerationParameter(final String identifier, final String[] enumerationValues) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumerationValues),
				enumerationValues[0],
				enumerationValues[0],
				enumerationValues[enumerationValues.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Same as createReadEventEnumerationParameter, but its mask holds EVENT alone, with neither
	 * READ nor WRITE.
	 */
	private static StateParameter createEventEnumerationParameter(final String identifier, final String[] enumerationValues) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.EVENT;
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumerationValues),
				enumerationValues[0],
				enumerationValues[0],
				enumerationValues[enumerationValues.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Read-event string decoded by AsciiStringToInteger, with empty strings for all three values.
	 */
	private static StateParameter createReadEventStringParameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.STRING,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new AsciiStringToInteger(),
				"",
				"",
				""
				);
		return parameter;
	}
	
	/**
	 * Read-event boolean with no converter, unlike the bit helpers below, which pass a
	 * BoolToInteger mask.
	 */
	private static StateParameter createReadEventBooleanParameter(String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * The eight bit helpers are identical apart from the single-byte mask given to BoolToInteger,
	 * which is 1 << n for bit n. Bit 0 uses 1 and bit 7 uses 0x80. A helper for another bit would
	 * change only that mask.
	 */
	private static StateParameter createReadEventBooleanBit0Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 1),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * Mask 2 = 1 << 1. Users include the unkeyed ERROR_OVERHEAT, SABOTAGE_STICKY, HEATER_STATE and
	 * MOISTURE_DETECTED.
	 */
	private static StateParameter createReadEventBooleanBit1Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 2),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * Mask 4 = 1 << 2. Users include the unkeyed ERROR_UPDATE, BLOCKED_TEMPORARY and
	 * WATERLEVEL_DETECTED.
	 */
	private static StateParameter createReadEventBooleanBit2Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 4),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * Mask 8 = 1 << 3. Users include BLOCKED_PERMANENT, ERROR_DRIVE_MODE and ERROR_RELAY_FAILURE.
	 */
	private static StateParameter createReadEventBooleanBit3Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 8),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * Mask 16 = 1 << 4. Users include CONTROL_MODE_CENTRAL and the mp3p low-battery flag.
	 */
	private static StateParameter createReadEventBooleanBit4Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 16),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * Mask 32 = 1 << 5. Users include ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_2 and the mp3p error flag.
	 */
	private static StateParameter createReadEventBooleanBit5Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 32),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * Mask 64 = 1 << 6. Users include ERROR_WIND_NORTH and ERROR_BUS_CONFIG_MISMATCH.
	 */
	private static StateParameter createReadEventBooleanBit6Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 64),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * (byte) 0x80 is -128 as a Java byte but still holds the single bit 7.
	 */
	private static StateParameter createReadEventBooleanBit7Parameter(final String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new BoolToInteger((byte) 0x80),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true)
				);
		return parameter;
	}
	
	/**
	 * 4-bit read-event integer from 0 to 15 with no converter.
	 */
	private static StateParameter createReadEvent4bitIntegerParameter(String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(15)
				);
		return parameter;
	}
	
	/**
	 * 7-bit read-event integer from 0 to 127 with no converter.
	 */
	private static StateParameter createReadEvent7bitIntegerParameter(String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(127)
				);
		return parameter;
	}

	/**
	 * The caller chooses the upper bound: 0xFF for ERROR_CODE and 250 for the two index values.
	 * The start and lower bound are 0.
	 */
	private static StateParameter createReadEvent8bitIntegerParameter(String identifier, int maxvalue) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(maxvalue)
				);
		return parameter;
	}
	
	/**
	 * 14-bit read-event integer with upper bound 16383 = 2^14 − 1.
	 */
	private static StateParameter createReadEvent14bitIntegerParameter(String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(16383)
				);
		return parameter;
	}
	
	/**
	 * Two-state window contact: CLOSED is 0x00 and OPEN is 0xC8 = 200. The string and value arrays
	 * pair by position.
	 */
	private static StateParameter createStateWindowOpenClosed() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final String[] enumStrings = new String[] { 
				"CLOSED",
				"OPEN" 
		};
		final int[] enumValues = new int[] { 
				0x00, 
				0xC8 
		};
		final StateParameter parameter = new StateParameter(
				"STATE",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				"CLOSED",
				"CLOSED",
				"OPEN"
				);
		return parameter;
	}
	
	/**
	 * Adds TILTED at 0x64 = 100, halfway between CLOSED 0 and OPEN 200. The upper-bound index
	 * comes from enumValues.length, which equals the string count here, so it picks OPEN.
	 */
	private static StateParameter createStateWindowOpenTiltedClosed() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final String[] enumStrings = new String[] { 
				"CLOSED",
				"TILTED",
				"OPEN" 
		};
		final int[] enumValues = new int[] { 
				0x00, 
				0x64,
				0xC8 
		};
		final StateParameter parameter = new StateParameter(
				"STATE",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumValues.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Adds UNKNOWN at 0xFF = 255, so UNKNOWN rather than OPEN is the last element and therefore
	 * the upper bound.
	 */
	private static StateParameter createStateWindowOpenTiltedClosedUnknown() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final String[] enumStrings = new String[] { 
				"CLOSED",
				"TILTED",
				"OPEN",
				StateParameterStatus.UNKNOWN.name()
		};
		final int[] enumValues = new int[] { 
				0x00, 
				0x64,
				0xC8,
				0xFF 
		};
		final StateParameter parameter = new StateParameter(
				"STATE",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumValues.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Read-write-event two-value enumeration with the 0x02, 0x00 trailing pair of plain LEVEL. It
	 * writes 0x00 for NO_VENTILATION and 0xC8 for VENTILATION.
	 */
	private static StateParameter createLevelWindowDrive(String parameterName) throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final String[] enumStrings = new String[] { 
				"NO_VENTILATION",
				"VENTILATION" 
		};
		final int[] enumValues = new int[] { 
				0x00, 
				0xC8
		};
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[1],
				(byte) 0x02,
				(byte) 0x00);
		return parameter;
	}
	
	/**
	 * withVetilation inserts VENTILATION_POSITION = 2 between OPEN = 1 and POSITION_UNKNOWN = 7.
	 * Either way POSITION_UNKNOWN is last and so the upper bound. The entry is read-event, yet it
	 * still passes code 0x8D and data type 0x06.
	 */
	private static StateParameter createDoorState(boolean withVetilation) throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final String[] enumStrings;
		final int[] enumValues;
			
		if (withVetilation) {
			enumStrings = new String[] {
					"CLOSED",
					"OPEN",
					"VENTILATION_POSITION",
					"POSITION_UNKNOWN"
			};		
			enumValues = new int[]{0, 1, 2, 7};								
		} else {
			enumStrings = new String[] {
					"CLOSED",
					"OPEN",
					"POSITION_UNKNOWN"
			};			
			enumValues = new int[]{0, 1, 7};					
		}
		
		final StateParameter parameter = new StateParameter(
				"DOOR_STATE",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x06);
	
		return parameter;
	}
	
	
	/**
	 * Write-only command with NOP 0, OPEN 2, STOP 3 and CLOSE 5. withVetilation adds PARTIAL_OPEN
	 * 8, which then replaces CLOSE as the upper bound. NOP, taken from LinkJumpTarget, is the
	 * start value and lower bound in both cases.
	 */
	private static StateParameter createDoorCommand(boolean withVetilation) throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings;
		final int[] enumValues;
						
		if (withVetilation) {
			enumStrings = new String[] {
					LinkJumpTarget.NOP.name(), "OPEN", "STOP", "CLOSE", "PARTIAL_OPEN"
			};		
			enumValues = new int[]{0, 2, 3, 5, 8};								
		} else {
			enumStrings = new String[] {
					LinkJumpTarget.NOP.name(), "OPEN", "STOP", "CLOSE"
			};			
			enumValues = new int[]{0, 2, 3, 5};					
		}
		
		final StateParameter parameter = new StateParameter(
				"DOOR_COMMAND",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}

	/**
	 * Read-event integer from 0 to 1415491200 with no converter.
	 */
	private static StateParameter createTimeOfOperationParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"TIME_OF_OPERATION",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(1415491200)
				);
		return parameter;
	}
	
	/**
	 * Read-event enumeration built from ProcessState's names in order.
	 */
	private static StateParameter createProcessParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final String[] enumStrings = ProcessState.getNames();
		final StateParameter parameter = new StateParameter(
				"PROCESS", 
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Read-event enumeration built from SmokeDetectorTestResult's names.
	 */
	private static StateParameter createSmokeDetectorTestResultParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final String[] enumStrings = SmokeDetectorTestResult.getNames();
		final StateParameter parameter = new StateParameter(
				"SMOKE_DETECTOR_TEST_RESULT",  
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Read-event enumeration built from SmokeDetectorAlarmStatus's names.
	 */
	private static StateParameter createSmokeDetectorAlarmStatusParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final String[] enumStrings = SmokeDetectorAlarmStatus.getNames();
		final StateParameter parameter = new StateParameter(
				"SMOKE_DETECTOR_ALARM_STATUS",  
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Write-only enumeration under code 0x81. Unlike its read siblings, it passes explicit raw
	 * values from SmokeDetectorEvent.getValues(), paired by position with getNames().
	 */
	private static StateParameter createSmokeDetectorEventParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SmokeDetectorEvent.getNames();
		final StateParameter parameter = new StateParameter(
				"SMOKE_DETECTOR_EVENT",  
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, SmokeDetectorEvent.getValues()),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x81,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}

	/**
	 * The offset goes straight to StringEnumToInteger. Both callers use code 0x82 and data type
	 * 0x06, and differ only in name and offset (0 or 0x10).
	 */
	private static StateParameter createSmokeDetectorCommandParameter(String identifier, int offset) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SmokeDetectorCommand.getNames();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, offset),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x82,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}


	/**
	 * Write-only enumeration from SelfCalibrationCommand's names under code 0x87.
	 */
	private static StateParameter createSelfCalibrationParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SelfCalibrationCommand.getNames();
		final StateParameter parameter = new StateParameter(
				"SELF_CALIBRATION",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x87,
				(byte) 0x00,
				(byte) 0x06);		
		return parameter;
	}
	
	/**
	 * Single-lock write-only enumeration under code 0x05 with data type 0x06.
	 */
	private static StateParameter createWeekProgramTargetChannelLockParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = WeekProgramTargetChannelLock.getNames();
		final StateParameter parameter = new StateParameter(
				"WEEK_PROGRAM_TARGET_CHANNEL_LOCK",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x05,
				(byte) 0x00,
				(byte) 0x06);		
		return parameter;
	}

	
	/**
	 * 24-bit lock mask with upper bound 16777215 = 0xFFFFFF and data type 0x09.
	 */
	private static StateParameter createWeekProgramTargetChannelLocksParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"WEEK_PROGRAM_TARGET_CHANNEL_LOCKS",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(16777215),
				
				(byte) 0x05,
				(byte) 0x00,
				(byte) 0x09);		
		return parameter;
	}
	
	/**
	 * The 48-bit form needs LogicalType.LONG because 0xFFFFFFFFFFFF exceeds Integer.MAX_VALUE. The
	 * l suffix makes the literal a long; without it, the code would not compile. The data type is
	 * 0x16.
	 */
	private static StateParameter createWeekProgramTargetChannelLocks48bitParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"WEEK_PROGRAM_TARGET_CHANNEL_LOCKS",
				LogicalType.LONG,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Long.valueOf(0),
				Long.valueOf(0),
				Long.valueOf(0xFFFFFFFFFFFFl),
				
				(byte) 0x05,
				(byte) 0x00,
				(byte) 0x16);		
		return parameter;
	}
	
	/**
	 * Read-event counterpart of the 24-bit target lock mask, with no trailing bytes.
	 */
	private static StateParameter createWeekProgramChannelLocksParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"WEEK_PROGRAM_CHANNEL_LOCKS",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(16777215));		
		return parameter;
	}
	
	/**
	 * Read-event counterpart of the 48-bit target lock mask, also typed LONG.
	 */
	private static StateParameter createWeekProgramChannelLocks48bitParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"WEEK_PROGRAM_CHANNEL_LOCKS",
				LogicalType.LONG,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Long.valueOf(0),
				Long.valueOf(0),
				Long.valueOf(0xFFFFFFFFFFFFl));		
		return parameter;
	}
	
	/**
	 * Converter factor 10.0 with bound 838859.1; 838859.1 × 10 = 8388591, just below 2^23 =
	 * 8388608.
	 */
	private static StateParameter createEnergyCounter() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"ENERGY_COUNTER",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(838859.1));
		return parameter;
	}
	
	/**
	 * Converter factor 100.0 with upper bound 163830.
	 */
	private static StateParameter createPower() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"POWER",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(100.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(163830));
		return parameter;
	}
	
	
	/**
	 * The logical type is FLOAT, but no converter is passed. The upper bound is 0xffff = 65535 as
	 * a Double.
	 */
	private static StateParameter createCurrent() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"CURRENT",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(0xffff));
		return parameter;
	}	
	
	
	/**
	 * Converter factor 10.0 with bound 409.5; 409.5 × 10 = 4095.
	 */
	private static StateParameter createVoltage() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"VOLTAGE",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(409.5));
		return parameter;
	}
	
	/**
	 * Shared by the "highRes" and "highResMio" keys; only the bound changes (655.33 or 12.0), and
	 * the converter stays at 100.0.
	 */
	private static StateParameter createHighResolutionVoltage(final String parameterName, double max) throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(100.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(max));
		return parameter;
	}
	
	/**
	 * The start value is 50.0. Taking value × 100 − 5000, the bounds 29.52 and 70.47 give −2048
	 * and 2047, the span of 12 signed bits, and 12 is the last converter argument.
	 */
	private static StateParameter createFrequency() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"FREQUENCY",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToSignedInteger(100.0, -5000.0, 12),
				Double.valueOf(50.0),
				Double.valueOf(29.52),
				Double.valueOf(70.47));
		return parameter;
	}	
	
	/**
	 * Converter factor 10.0 with bound 163830.0, used by the unkeyed ILLUMINATION and
	 * CURRENT_ILLUMINATION.
	 */
	private static StateParameter createIllumination(String parameterName) throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(163830.0));
		return parameter;
	}
	
	/**
	 * Same bound as createIllumination but with converter factor 100.0.
	 */
	private static StateParameter createHighResolutionIllumination(String parameterName) throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(100.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(163830.0));
		return parameter;
	}
	
	/**
	 * Write-only integer from 0 to 16343. The trailing bytes are code, 0x01, data type 0x01 and
	 * occurrence. The value and unit of one pair share code, type and occurrence, and differ only
	 * in the second byte: 0x01 for value, 0x00 for unit.
	 */
	private static StateParameter createDurationValueParameter(final int directExecutionCode, final int dataTypeOccurence, String parameterNmame) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				parameterNmame,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(16343),
				(byte) directExecutionCode,
				(byte) 0x01,
				(byte) 0x01,
				(byte) dataTypeOccurence);
		return parameter;
	}
	
	/**
	 * Both branches start at S and use the same trailing bytes with 0x00 second. oldFormat true
	 * builds S, M, H and takes index 2, H, as upper bound. false appends 10MS and takes index 3.
	 * Each fixed index must match its array length.
	 */
	private static StateParameter createDurationUnitParameter(final int directExecutionCode, final int dataTypeOccurence, String parameterNmame,
			boolean oldFormat) throws NoSuchTypeConverterException {
		String[] enumStrings;
		final byte ops = IOOperations.WRITE;
		if (oldFormat) {
			enumStrings = new String[] { "S", "M", "H" };
			StateParameter parameter = new StateParameter(
				parameterNmame,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				"S",
				"S",
				enumStrings[2],
				(byte) directExecutionCode,
				(byte) 0x00,
				(byte) 0x01,
				(byte) dataTypeOccurence);
			return parameter;	
		} else {
			enumStrings = new String[] { "S", "M", "H", "10MS" };
			StateParameter parameter = new StateParameter(
				parameterNmame,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				"S",
				"S",
				enumStrings[3],
				(byte) directExecutionCode,
				(byte) 0x00,
				(byte) 0x01,
				(byte) dataTypeOccurence);
			return parameter;
		}
	}
		
	/**
	 * Write-only enumeration from SignalAcoustic's names under code 0x83 and type 0x06.
	 */
	private static StateParameter createAcousticAlarmSelectionParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SignalAcoustic.getNames();
		final StateParameter parameter = new StateParameter(
				"ACOUSTIC_ALARM_SELECTION",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x83,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}

	/**
	 * Uses SignalAcoustic's notification names under code 0x8C, the same code as INTERVAL, with
	 * type 0x06.
	 */
	private static StateParameter createAcousticNotificationSelectionParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SignalAcoustic.getNotificationNames();
		final StateParameter parameter = new StateParameter(
				"ACOUSTIC_NOTIFICATION_SELECTION",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8C,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}

	/**
	 * Write-only enumeration from SignalOptical's names under code 0x83 and type 0x06, plus a
	 * fourth trailing byte 0x01 that the acoustic selection does not pass.
	 */
	private static StateParameter createOpticalAlarmSelectionParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SignalOptical.getNames();
		final StateParameter parameter = new StateParameter(
				"OPTICAL_ALARM_SELECTION",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x83,
				(byte) 0x00,
				(byte) 0x06,
				(byte) 0x01);
		return parameter;
	}
	
	/**
	 * Read-write-event boolean with no converter under code 0x83. The zone number picks the
	 * occurrence and the second trailing byte, and the data type byte is 0x00.
	 */
	private static StateParameter createZoneActiveParameter(final String parameterName, final int zone) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		
		// Within each occurrence, the index counts down as the zone number rises. Zone 6, for
		// example, gives occurrence 1 and index 2. A zone outside 1..7 matches no case and keeps
		// occurrence 0 and index 0, the same pair as zone 4.
		byte dataTypeOccurence = 0;
		byte dataIndex = 0;
		
		// Zones 1-4 live in the first data type occurrence, zones 5-7 in the second
		switch (zone) {
		case 1:
			dataTypeOccurence = 0;
			dataIndex = 3;
			break;
		case 2:
			dataTypeOccurence = 0;
			dataIndex = 2;
			break;
		case 3:
			dataTypeOccurence = 0;
			dataIndex = 1;
			break;
		case 4:
			dataTypeOccurence = 0;
			dataIndex = 0;
			break;
		case 5:
			dataTypeOccurence = 1;
			dataIndex = 3;
			break;
		case 6:
			dataTypeOccurence = 1;
			dataIndex = 2;
			break;
		case 7:
			dataTypeOccurence = 1;
			dataIndex = 1;
			break;
		}
		
		final StateParameter parameter = new StateParameter(
				parameterName, 
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true),
				(byte) 0x83,
				dataIndex,
				(byte) 0x00,
				dataTypeOccurence);
		return parameter;
	}
	
	/**
	 * Converter factor 10.0 with a 200.0 bound, shared by PASSAGE_SPEED and WIND_SPEED.
	 */
	private static StateParameter createSpeed(String identifier) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				identifier,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(200.0));
		return parameter;
	}
	
	/**
	 * Converter factor 10.0 with a 1638.0 bound.
	 */
	private static StateParameter createRainCounter() 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"RAIN_COUNTER",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(1638.0));
		return parameter;
	}
	

	/**
	 * The bound times the factor gives 146.25 × 0.08888888888888889 = 13.
	 */
	private static StateParameter createWindDirectionRange() 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"WIND_DIR_RANGE",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(0.08888888888888889, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(146.25));
		return parameter;
	}

	/**
	 * The bound times the factor gives 357.5 × 0.4 = 143.
	 */
	private static StateParameter createWindDirection() 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"WIND_DIR",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(0.4, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(357.5));
		return parameter;
	}
	
	/**
	 * Starts from the read-event mask and ORs in WRITE unless readOnly is set. The names and
	 * values both come from SimpleRGBColor with the same extended flag, so they stay the same
	 * length. Code 0x8D and type 0x06.
	 */
	private static StateParameter createColorSelectionParameter(final boolean readOnly, boolean extended) 
			throws NoSuchTypeConverterException {
		byte ops = getReadEventIOOperation();
		if (!readOnly) {
			ops |= IOOperations.WRITE;
		}
		final String[] enumStrings = SimpleRGBColor.getNames(extended);
		final int[] enumValues = SimpleRGBColor.getValues(extended);
		final StateParameter parameter = new StateParameter(
				"COLOR",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;		
	}

	/**
	 * The loop runs from 1 to size inclusive, so names start at ON_TIME_LIST_1. A size of 0 or
	 * less adds nothing.
	 */
	private static void crateOnTimeListValues(final HashMap<ParameterMapKey, StateParameter> stateParameterList, final int size) 
			throws NoSuchTypeConverterException {
		for (int i = 1; i <= size; i++) {
			final String parameterName = getOnTimeListValueName(i);
			final StateParameter parameter = createOnTimeListParameter(parameterName, i);
			stateParameterList.put(new ParameterMapKey(parameterName), parameter);
		}
	}
	
	/**
	 * Public, so other code can build the same key names. Changing the prefix changes every
	 * generated ON_TIME_LIST key.
	 */
	public static String getOnTimeListValueName(int i) {
		return "ON_TIME_LIST_" + i;
	}
	
	/**
	 * Same loop as crateOnTimeListValues, passing extended true for every color list entry.
	 */
	private static void crateColorListValues(final HashMap<ParameterMapKey, StateParameter> stateParameterList, final int size) 
			throws NoSuchTypeConverterException {
		for (int i = 1; i <= size; i++) {
			final String parameterName = getColorListValueName(i);
			final StateParameter parameter = createColorSelectionListParameter(parameterName, i, true);
			stateParameterList.put(new ParameterMapKey(parameterName), parameter);
		}
	}

	/**
	 * Public counterpart for COLOR_LIST_n keys.
	 */
	public static String getColorListValueName(int i) {
		return "COLOR_LIST_" + i;
	}
	
	/**
	 * Same loop shape for SOUNDFILE_LIST_n entries.
	 */
	private static void crateSoundFileListValues(final HashMap<ParameterMapKey, StateParameter> stateParameterList, final int size) 
			throws NoSuchTypeConverterException {
		for (int i = 1; i <= size; i++) {
			final String parameterName = getSoundFileListValueName(i);
			final StateParameter parameter = createSoundFileSelectionListParameter(parameterName, i);
			stateParameterList.put(new ParameterMapKey(parameterName), parameter);
		}
	}

	/**
	 * Public counterpart for SOUNDFILE_LIST_n keys.
	 */
	public static String getSoundFileListValueName(int i) {
		return "SOUNDFILE_LIST_" + i;
	}
	
	/**
	 * A colorIndex of 1..12 gives index byte 1 + 2 × colorIndex = 3..25, the odd slots after
	 * ON_TIME_LIST's even ones. The trailing bytes are 0x8D, index, 0x0E, 0x00, 0x01.
	 */
	private static StateParameter createColorSelectionListParameter(final String parameterName, final int colorIndex, final boolean extended)
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SimpleRGBColor.getNames(extended);
		final int[] enumValues = SimpleRGBColor.getValues(extended);		
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8D,
				(byte) (1 + 2 * colorIndex),
				(byte) 0x0E,
				(byte) 0x00,
				(byte) 0x01);
		return parameter;		
	}

	/**
	 * Sixteen fixed durations ending in PERMANENTLY_ON, which is also the upper bound. The index
	 * byte is 2 × onTimeIndex, so index 1 gives 2. The trailing bytes otherwise match the color
	 * list entries.
	 */
	private static StateParameter createOnTimeListParameter(final String parameterName, final int onTimeIndex)
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = new String[] {
				"100MS",
				"200MS",
				"300MS",
				"400MS",
				"500MS",
				"700MS",
				"1S",
				"2S",
				"3S",
				"5S",
				"7S",
				"10S",
				"20S",
				"40S",
				"60S",
				"PERMANENTLY_ON"
		};
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				(byte) 0x8D,
				(byte) (2 * onTimeIndex),
				(byte) 0x0E,
				(byte) 0x00,
				(byte) 0x01);
		return parameter;		
	}

	/**
	 * Starts from the read-event mask and adds WRITE unless readOnly is set. The names come from
	 * SoundFile. Code 0x8D and type 0x06, like COLOR.
	 */
	private static StateParameter createSoundFileParameter(final boolean readOnly)
			throws NoSuchTypeConverterException {
		byte ops = getReadEventIOOperation();
		if (!readOnly) {
			ops |= IOOperations.WRITE;
		}
		final String[] enumStrings = SoundFile.getNames();
		final StateParameter parameter = new StateParameter(
				"SOUNDFILE",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;		
	}
	
	/**
	 * Index byte 1 + soundFileIndex. It passes four trailing bytes, one fewer than the on-time and
	 * color list entries.
	 */
	private static StateParameter createSoundFileSelectionListParameter(final String parameterName, final int soundFileIndex)
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = SoundFile.getNames();	
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8D,
				(byte) (1 + soundFileIndex),
				(byte) 0x0E,
				(byte) 0x00);
		return parameter;		
	}

	/**
	 * outputList picks data type 0x0E for the output list layout or 0x0C for the interval layout.
	 * The names come from Repetitions.getNames(0x10), and the entry sits at index 0.
	 */
	private static StateParameter createRepetitionParameter(final int directExecutionCode, boolean outputList) 
			throws NoSuchTypeConverterException {
		final byte executionCode = outputList ? (byte) 0x0E : (byte) 0x0C;
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = Repetitions.getNames(0x10);
		final StateParameter parameter = new StateParameter(
				"REPETITIONS",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				(byte) directExecutionCode,
				(byte) 0x00,
				executionCode,
				(byte) 0x00,
				(byte) 0x01);
		return parameter;
	}
	
	/**
	 * Write-only integer with IntegerToInteger(0.2, -1.0) at index 1 with data type 0x0C. Its
	 * start value is 0, below the lower bound of 1, and the upper bound is 15.
	 */
	private static StateParameter createIntervalParameter(final int directExecutionCode) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"INTERVAL",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new IntegerToInteger(0.2, -1.0),
				Integer.valueOf(0),
				Integer.valueOf(1),
				Integer.valueOf(15),
				(byte) directExecutionCode,
				(byte) 0x01,
				(byte) 0x0C,
				(byte) 0x00,
				(byte) 0x01);
		return parameter;
	}
	
	
	/**
	 * Write-only count from 1 to 12 at index 1 with data type 0x0E, just after REPETITIONS.
	 */
	private static StateParameter createOutputSelectSizeParameter(final int directExecutionCode) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"OUTPUT_SELECT_SIZE",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(1),
				Integer.valueOf(1),
				Integer.valueOf(12),
				(byte) directExecutionCode,
				(byte) 0x01,
				(byte) 0x0E,
				(byte) 0x00,
				(byte) 0x01);
		return parameter;
	}
	
	/**
	 * Field index 0 of the 0x8B/0x0D display layout. The start value equals minId, and maxId sets
	 * the upper bound.
	 */
	private static StateParameter createDisplayDataIDParameter(final int minId, int maxId) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"DISPLAY_DATA_ID",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(minId),
				Integer.valueOf(minId),
				Integer.valueOf(maxId),
				(byte) 0x8B,
				(byte) 0x00,
				(byte) 0x0D);
		return parameter;
	}
	
	/**
	 * Enumeration at the given field index. The array's first element is start value and lower
	 * bound, and its last element is the upper bound.
	 */
	private static StateParameter createDisplayDataColorParameter(final String parameterName, final int dataIndex, final String[] enumStrings) 
			throws NoSuchTypeConverterException  {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				(byte) 0x8B,
				(byte) dataIndex,
				(byte) 0x0D);
		return parameter;
	}

	/**
	 * Integer from 0 to 15 at the given field index, used for the plain color and icon fields.
	 */
	private static StateParameter createDisplayDataNibbleParameter(final String parameterName, final int dataIndex) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(15),
				(byte) 0x8B,
				(byte) dataIndex,
				(byte) 0x0D
				);
		return parameter;
	}
	
	/**
	 * LEFT, CENTER and RIGHT at field index 4, with LEFT as the start value.
	 */
	private static StateParameter createDisplayDataAlignmentParameter() throws NoSuchTypeConverterException{
		final byte ops = IOOperations.WRITE;
		final String[] alignmentStrings = new String[] {"LEFT", "CENTER", "RIGHT"};
		final StateParameter parameter = new StateParameter(
				"DISPLAY_DATA_ALIGNMENT",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(alignmentStrings),
				alignmentStrings[0],
				alignmentStrings[0],
				alignmentStrings[alignmentStrings.length - 1],
				(byte) 0x8B,
				(byte) 0x04,
				(byte) 0x0D);
		return parameter;
	}
	
	/**
	 * Write-only boolean at field index 5 with no converter.
	 */
	private static StateParameter createDisplayDataCommitParameter() 
			throws NoSuchTypeConverterException  {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"DISPLAY_DATA_COMMIT",
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(true),
				
				(byte) 0x8B,
				(byte) 0x05,
				(byte) 0x0D);
		return parameter;
	}
	
	/**
	 * Field index 6. The ascii flag picks AsciiStringToInteger or UnicodeStringToInteger, and
	 * maxValueRegex fills the third value slot.
	 */
	private static StateParameter createDisplayDataStringParameter(String maxValueRegex, boolean ascii) 
			throws NoSuchTypeConverterException  {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"DISPLAY_DATA_STRING",
				LogicalType.STRING,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				ascii ? new AsciiStringToInteger() : new UnicodeStringToInteger(),
				"",
				"",
				maxValueRegex,
				(byte) 0x8B,
				(byte) 0x06,
				(byte) 0x0D);
		return parameter;
	}
	
	/**
	 * Same placement as createDisplayDataStringParameter, but always uses
	 * UnicodeStringWgdStateToInteger.
	 */
	private static StateParameter createWgdIndoorClimateDisplayDataStringParameter(String maxValueRegex) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"DISPLAY_DATA_STRING",
				LogicalType.STRING,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new UnicodeStringWgdStateToInteger(),
				"",
				"",
				maxValueRegex,
				(byte) 0x8B,
				(byte) 0x06,
				(byte) 0x0D);
		return parameter;
	}
	
	/**
	 * Converter factor 10.0 with bound 6553.5; 6553.5 × 10 = 65535, the largest 16-bit unsigned
	 * value.
	 */
	private static StateParameter createMassConcentrationParameter(String parameterName) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(6553.5));
		return parameter;
	}
	
	/**
	 * Built identically to createMassConcentrationParameter apart from its callers' names.
	 */
	private static StateParameter createNumberConcentrationParameter(String parameterName) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(10.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(6553.5));
		return parameter;
	}
	
	/**
	 * Converter factor 100.0 with bound 655.35, so the product is also 65535.
	 */
	private static StateParameter createTypicalParticleSizeParameter(String parameterName) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(100.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(655.35));
		return parameter;
	}
	
	/**
	 * Read-event integer from 0 to 255 with no converter.
	 */
	private static StateParameter createAbsoluteAngleParameter(final String parameterName) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(0),
				Integer.valueOf(0),
				Integer.valueOf(255));
		return parameter;
	}
	
	/**
	 * Write-only with LOCKED 0, UNLOCKED 0xC8 and OPEN 0xFF, under code 0x8D and data type 0x08.
	 * OPEN is last and so the upper bound.
	 */
	private static StateParameter createLockTargetLevelParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = new String[]{
				"LOCKED",
				"UNLOCKED",
				"OPEN"};
		final int[] enumValues = new int[]{
				0,0xC8,0xFF
		};
		final StateParameter parameter = new StateParameter(
				"LOCK_TARGET_LEVEL",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x08);
		return parameter;
	}

	/**
	 * Read-event enumeration with explicit raw values. enumStrings and enumValues pair by
	 * position, and the first and last strings set the bounds.
	 */
	private static StateParameter createReadEventStringEnumToIntegerParameter(final String stateParameterIdentifier,
			final String[] enumStrings, final int[] enumValues) throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				stateParameterIdentifier,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1]
				);
		return parameter;
	}
	
	/**
	 * Read-write-event, so WP_OPTIONS can be both set and reported. NOP 0 is the start value.
	 */
	private static StateParameter createWPOptionsParameter() throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final String[] enumStrings = new String[]{
				"NOP",
				"ON",
				"OFF"
				};
		final int[] enumValues = new int[]{
				0,1,2
		};
		final StateParameter parameter = new StateParameter(
				"WP_OPTIONS",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x10);
		return parameter;
	}
	
	/**
	 * Two members that pair 0 and 0xC8 by position, with the 0x02, 0x00 pair followed by type
	 * 0x08.
	 */
	private static StateParameter createAccessTargetLevelParameter() throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = new String[]{
				"DISABLE",
				"ENABLE"};
		final int[] enumValues = new int[]{
				0,0xC8};
		final StateParameter parameter = new StateParameter(
				"ACCESS_AUTHORIZATION",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],				
				(byte) 0x02,
				(byte) 0x00,
				(byte) 0x08);
		return parameter;
	}
	
	/**
	 * Read-write-event enumeration whose names and values come from SimpleRGBColorOpticalSignal,
	 * under code 0x8D and type 0x06.
	 */
	private static StateParameter create4BitColorParameter() 
			throws NoSuchTypeConverterException {
		byte ops = getReadWriteEventIOOperation();
		final String[] enumStrings = SimpleRGBColorOpticalSignal.getNames();
		final int[] enumValues = SimpleRGBColorOpticalSignal.getValues();
		final StateParameter parameter = new StateParameter(
				"COLOR",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;		
	}
	
	/**
	 * bitIndex is handed only to OpticalSignalBehaviour.getValues, so it changes the raw values
	 * while the names stay the same. The one caller passes 4.
	 */
	private static StateParameter createOpticalSignalBehaviourParameter(int bitIndex)
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final String[] enumStrings = OpticalSignalBehaviour.getNames();
		final int[] enumValues = OpticalSignalBehaviour.getValues(bitIndex);
		final StateParameter parameter = new StateParameter(
				"COLOR_BEHAVIOUR",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],				
				(byte) 0x8D,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}
	
	/**
	 * Converter factor 100.0 with a 163830.0 bound.
	 */
	private static StateParameter createConcentration(String parameterName) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(100.0, 0.0),
				Double.valueOf(0.0),
				Double.valueOf(0.0),
				Double.valueOf(163830.0));
		return parameter;
	}
	
	/**
	 * ERASE, START_OF_LEARN and STOP_OF_LEARN under code 0x8F and type 0x06.
	 */
	private static StateParameter createCodeCommand() 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = new String[] {
				"ERASE",
				"START_OF_LEARN",
				"STOP_OF_LEARN"
		};
		final StateParameter parameter = new StateParameter(
				"CODE_COMMAND",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				
				(byte) 0x8F,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}
	
	/**
	 * Read-write-event integer under code 0x8F with type 0x0A. minvalue is both the start value
	 * and the lower bound.
	 */
	private static StateParameter createCodeId(final int minvalue, final int maxvalue) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadWriteEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"CODE_ID",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				Integer.valueOf(minvalue),
				Integer.valueOf(minvalue),
				Integer.valueOf(maxvalue),
				
				(byte) 0x8F,
				(byte) 0x00,
				(byte) 0x0A);
		return parameter;
	}
	
	/**
	 * Read-only, with IntegerToInteger(1.0, offset) in place of trailing bytes. The one caller
	 * passes offset −1.0 with range 1..8.
	 */
	private static StateParameter createReadOnlyCodeId(final int minvalue, final int maxvalue, final double offset) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"CODE_ID",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new IntegerToInteger(1.0, offset),
				Integer.valueOf(minvalue),
				Integer.valueOf(minvalue),
				Integer.valueOf(maxvalue));
		return parameter;
	}
	
	/**
	 * Builds every CODE_USED entry as a read-event boolean through BoolTo24BitInteger.
	 */
	private static void addCodeUsages(final HashMap<ParameterMapKey, StateParameter> stateParameterList) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		
		for (int i = 0; i < 24; i++) {
			// %02d pads to two digits, so i = 5 gives CODE_USED_05. Mask 1 << i runs from 1 up to
			// 1 << 23, the top bit of 24.
			final String identifier = String.format("%s%02d", "CODE_USED_", Integer.valueOf(i));
			final StateParameter parameter = new StateParameter(
					identifier,
					LogicalType.BOOLEAN,
					PhysicalType.INTEGER,
					new IOOperations(ops),
					new BoolTo24BitInteger(1 << i),
					Boolean.valueOf(false),
					Boolean.valueOf(false),
					Boolean.valueOf(true));
			stateParameterList.put(new ParameterMapKey(identifier), parameter);
		}
		for (int i = 0; i < 20; i++) {
			// The "min_one" family shifts the name by one against the mask. CODE_USED_05 here uses
			// 1 << 4 = 16, while the plain CODE_USED_05 uses 1 << 5 = 32.
			final String identifier = String.format("%s%02d", "CODE_USED_", Integer.valueOf(i + 1));
			final StateParameter parameter = new StateParameter(
					identifier,
					LogicalType.BOOLEAN,
					PhysicalType.INTEGER,
					new IOOperations(ops),
					new BoolTo24BitInteger(1 << i),
					Boolean.valueOf(false),
					Boolean.valueOf(false),
					Boolean.valueOf(true));
			stateParameterList.put(new ParameterMapKey(identifier, "min_one"), parameter);
		}
	}
	
	/**
	 * Builds every DISPLAY_UPDATE_REQUEST entry as a read-event boolean on a 24-bit mask, in three
	 * loops.
	 */
	private static void addDisplayUpdateRequest(final HashMap<ParameterMapKey, StateParameter> stateParameterList) 
			throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		for (int i = 0; i < 24; i++) {
			final String identifier = String.format("%s%02d", "DISPLAY_UPDATE_REQUEST_", Integer.valueOf(i));
			final StateParameter parameter = new StateParameter(
					identifier,
					LogicalType.BOOLEAN,
					PhysicalType.INTEGER,
					new IOOperations(ops),
					new BoolTo24BitInteger(1 << i),
					Boolean.valueOf(false),
					Boolean.valueOf(false),
					Boolean.valueOf(true));
			stateParameterList.put(new ParameterMapKey(identifier), parameter);
		}
		for (int i = 0; i < 24; i++) {
			// The name number is 2i + 1, so i = 3 gives DISPLAY_UPDATE_REQUEST_07 with mask 1 << 3
			// = 8. This covers 01..47.
			final String identifier = String.format("%s%02d", "DISPLAY_UPDATE_REQUEST_", Integer.valueOf(i * 2 + 1));
			final StateParameter parameter = new StateParameter(
					identifier,
					LogicalType.BOOLEAN,
					PhysicalType.INTEGER,
					new IOOperations(ops),
					new BoolTo24BitInteger(1 << i),
					Boolean.valueOf(false),
					Boolean.valueOf(false),
					Boolean.valueOf(true));
			stateParameterList.put(new ParameterMapKey(identifier, "odd"), parameter);
		}
		for (int i = 0; i < 20; i++) {
			// Continues the "odd" names at 2i + 49, giving 49..87. Masks restart at 1 << 0, so
			// DISPLAY_UPDATE_REQUEST_49 uses mask 1. The extra trailing byte 0x01 is all that
			// distinguishes these from the first twenty entries of the previous loop.
			final String identifier = String.format("%s%02d", "DISPLAY_UPDATE_REQUEST_", Integer.valueOf(i * 2 + 49));
			final StateParameter parameter = new StateParameter(
					identifier,
					LogicalType.BOOLEAN,
					PhysicalType.INTEGER,
					new IOOperations(ops),
					new BoolTo24BitInteger(1 << i),
					Boolean.valueOf(false),
					Boolean.valueOf(false),
					Boolean.valueOf(true),
                    
					(byte) 0x01);
			stateParameterList.put(new ParameterMapKey(identifier, "odd"), parameter);
		}
	}
		
	/**
	 * Write-only enumeration with code 0x07 and second byte 0x00. The caller's arrays pair by
	 * position, so their lengths must match.
	 */
	private static StateParameter createClearError(final String[] enumStrings, final int[] enumValues) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter parameter = new StateParameter(
				"CLEAR_ERROR",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				(byte) 0x07,
				(byte) 0x00);
		return parameter;
	}
	
	/**
	 * Write-only boolean without converter. The bit position fills the second trailing byte and
	 * the data type fills the third.
	 */
	private static StateParameter createWriteBooleanParameter(final String identifier, final byte bitPosition, final byte directExecutionCode, final byte dataType) 
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final StateParameter stateParameter = new StateParameter(
				identifier, 
				LogicalType.BOOLEAN, 
				PhysicalType.INTEGER, 
				new IOOperations(ops), 
				null, 
				Boolean.valueOf(false), 
				Boolean.valueOf(false), 
				Boolean.valueOf(true), 
				directExecutionCode,
				bitPosition,
            dataType);
		return stateParameter;
	}
	
	/**
	 * Names and values come from Effect, with code 0x90 and type 0x06.
	 */
	private static StateParameter createEffectParameter(final String parameterName, final int defaultIndex)
			throws NoSuchTypeConverterException {
		final byte ops = IOOperations.WRITE;
		final String[] enumStrings = Effect.getNames();
		final int[] enumValues = Effect.getValues();
		final StateParameter parameter = new StateParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings, enumValues),
				enumStrings[0],
				enumStrings[0],
				enumStrings[enumStrings.length - 1],
				(byte) 0x90,
				(byte) 0x00,
				(byte) 0x06);
		return parameter;
	}
	
	/**
	 * Signed flow from −3275.0 to 3275.0, starting at 0.0. With factor 10.0 the bounds give
	 * ±32750, inside the ±32767 span of 16 signed bits, and 16 is the last converter argument.
	 */
	private static StateParameter createFlow16bit() throws NoSuchTypeConverterException {
		final byte ops = getReadEventIOOperation();
		final StateParameter parameter = new StateParameter(
				"FLOW",
				LogicalType.FLOAT, 
				PhysicalType.INTEGER, 
				new IOOperations(ops),
				new DoubleToSignedInteger(10.0, 0.0, 16),
		        Double.valueOf(0.0),
		        Double.valueOf(-3275.0),
		        Double.valueOf(3275.0));
		return parameter;
		
	}
}
