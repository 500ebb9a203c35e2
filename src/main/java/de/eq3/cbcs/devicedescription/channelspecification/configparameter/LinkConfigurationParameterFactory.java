/*
 * Fills a caller-supplied HashMap with ConfigurationParameter descriptions, keyed by
 * ParameterMapKey values that carry a parameter name and, for variants, a second qualifier string.
 * Each description fixes where a value sits in a byte-indexed layout: index byte, first bit, and
 * size as whole bytes plus extra bits. It also fixes the logical type, converter, default and
 * bounds. Each private static helper owns the bit layout of one parameter family, so
 * fillParameterList only chooses the index byte, name list or range, and default. The map is the
 * only state, and a later put replaces an earlier one under an equal key.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.Effect;
import de.eq3.cbcs.devicedescription.channelspecification.OpticalSignalBehaviour;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.Repetitions;
import de.eq3.cbcs.devicedescription.channelspecification.SignalAcoustic;
import de.eq3.cbcs.devicedescription.channelspecification.SignalOptical;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColor;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColorOpticalSignal;
import de.eq3.cbcs.devicedescription.channelspecification.SoundFile;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Has no fields and only static methods; getRWIOOperations is not declared here, so it comes from
 * AbstractParameterFactory.
 */
public class LinkConfigurationParameterFactory extends AbstractParameterFactory {

	/**
	 * Registers every entry with straight-line put calls and no branches, so statement order
	 * matters only where two keys are equal, and then the later put wins. Nothing is cleared
	 * first, so entries already in the map under other keys survive. If any helper throws
	 * NoSuchTypeConverterException, the method stops and the map keeps only the entries added
	 * before that point.
	 */
	public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) throws NoSuchTypeConverterException {
		// Built once and reused by every unqualified, miob, smo230 and REF condition-type entry
		// below; for each of them the minimum and maximum become the first and last name of this
		// array.
		final String[] enumStringsCT = LinkConditionType.getNames();
		// createCtOff puts its 4-bit field at bit 4 and createCtOn at bit 0, so SHORT_CT_RAMPOFF
		// and SHORT_CT_RAMPON split index byte 0x01 into its upper and lower nibble, and the LONG
		// pair does the same in 0x81.
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_RAMPOFF"), createCtOff("SHORT_CT_RAMPOFF", 0x01, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_RAMPOFF"), createCtOff("LONG_CT_RAMPOFF", 0x81, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_RAMPON"), createCtOn("SHORT_CT_RAMPON", 0x01, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_RAMPON"), createCtOn("LONG_CT_RAMPON", 0x81, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFFDELAY"), createCtOff("SHORT_CT_OFFDELAY", 0x02, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_OFFDELAY"), createCtOff("LONG_CT_OFFDELAY", 0x82, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_ONDELAY"), createCtOn("SHORT_CT_ONDELAY", 0x02, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_ONDELAY"), createCtOn("LONG_CT_ONDELAY", 0x82, enumStringsCT, 0));
		// The miob entries use the same index bytes and bits as the unqualified ones and differ
		// only in the default, index 2 of the CT names instead of index 0.
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFFDELAY", "miob"), createCtOff("SHORT_CT_OFFDELAY", 0x02, enumStringsCT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_OFFDELAY", "miob"), createCtOff("LONG_CT_OFFDELAY", 0x82, enumStringsCT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFF"), createCtOff("SHORT_CT_OFF", 0x03, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_OFF"), createCtOff("LONG_CT_OFF", 0x83, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_ON"), createCtOn("SHORT_CT_ON", 0x03, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_ON"), createCtOn("LONG_CT_ON", 0x83, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_ON", "miob"), createCtOn("SHORT_CT_ON", 0x03, enumStringsCT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_ON", "miob"), createCtOn("LONG_CT_ON", 0x83, enumStringsCT, 2));
		// For smo230 the OFF nibble defaults to name index 1 while the ON nibble of the same byte
		// 0x03 defaults to index 2, so the two halves start from different conditions.
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFF", "smo230"), createCtOff("SHORT_CT_OFF", 0x03, enumStringsCT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_OFF", "smo230"), createCtOff("LONG_CT_OFF", 0x83, enumStringsCT, 1));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_ON", "smo230"), createCtOn("SHORT_CT_ON", 0x03, enumStringsCT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_ON", "smo230"), createCtOn("LONG_CT_ON", 0x83, enumStringsCT, 2));

		// The extended name list replaces the CT list at the very same index bytes and bit
		// positions, so the "extended" qualifier changes the allowed names and bounds but not
		// where the value is stored.
		final String[] enumStringsCTExtended = LinkConditionType.getExtendedNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_RAMPOFF", "extended"), createCtOff("SHORT_CT_RAMPOFF", 0x01, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_RAMPOFF", "extended"), createCtOff("LONG_CT_RAMPOFF", 0x81, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_RAMPON", "extended"), createCtOn("SHORT_CT_RAMPON", 0x01, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_RAMPON", "extended"), createCtOn("LONG_CT_RAMPON", 0x81, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFFDELAY", "extended"), createCtOff("SHORT_CT_OFFDELAY", 0x02, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_OFFDELAY", "extended"), createCtOff("LONG_CT_OFFDELAY", 0x82, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_ONDELAY", "extended"), createCtOn("SHORT_CT_ONDELAY", 0x02, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_ONDELAY", "extended"), createCtOn("LONG_CT_ONDELAY", 0x82, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFF", "extended"), createCtOff("SHORT_CT_OFF", 0x03, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_OFF", "extended"), createCtOff("LONG_CT_OFF", 0x83, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_ON", "extended"), createCtOn("SHORT_CT_ON", 0x03, enumStringsCTExtended, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_ON", "extended"), createCtOn("LONG_CT_ON", 0x83, enumStringsCTExtended, 0));

		// createConditionValue derives both name and index byte from its two flags: LO gives 0x04
		// and 0x84, HI gives 0x05 and 0x85, each a full byte with range 0 to 255; LO defaults to
		// 50 and HI to 150.
		configurationParameterList.put(new ParameterMapKey("SHORT_COND_VALUE_LO"), createConditionValue(false, false, 50));
		configurationParameterList.put(new ParameterMapKey("LONG_COND_VALUE_LO"), createConditionValue(false, true, 50));

		configurationParameterList.put(new ParameterMapKey("SHORT_COND_VALUE_HI"), createConditionValue(true, false, 150));
		configurationParameterList.put(new ParameterMapKey("LONG_COND_VALUE_HI"), createConditionValue(true, true, 150));
		// The "blind" HI entries are built by the same calls with the same arguments as the
		// unqualified ones above, so both keys resolve to equal descriptions at 0x05 or 0x85 with
		// default 150.
		configurationParameterList.put(new ParameterMapKey("SHORT_COND_VALUE_HI", "blind"), createConditionValue(true, false, 150));
		configurationParameterList.put(new ParameterMapKey("LONG_COND_VALUE_HI", "blind"), createConditionValue(true, true, 150));

		// Time base and time factor share each index byte: the base enum occupies bits 5 to 7 and
		// the factor bits 0 to 4, so byte 0x06 carries both SHORT_ONDELAY_TIME_BASE and
		// SHORT_ONDELAY_TIME_FACTOR.
		final String[] enumStringsTimeBase = LinkTimeBase.getNames();
		// ONDELAY, ON, OFFDELAY and OFF timing use bytes 0x06, 0x07, 0x08 and 0x09, with their
		// LONG counterparts at 0x86 through 0x89.
		configurationParameterList.put(new ParameterMapKey("SHORT_ONDELAY_TIME_BASE"), createTimeBase("SHORT_ONDELAY_TIME_BASE", 0x06, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_ONDELAY_TIME_BASE"), createTimeBase("LONG_ONDELAY_TIME_BASE", 0x86, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE", "climate"), createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_BASE", "climate"), createTimeBase("LONG_ON_TIME_BASE", 0x87, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE", "wgc"), createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_BASE", "wgc"), createTimeBase("LONG_ON_TIME_BASE", 0x87, enumStringsTimeBase, 0));
		// The unqualified ON time base defaults to name index 7, while climate, wgc and mp3p start
		// at index 0 and asir at 4; a 3-bit field has eight codes, 0 to 7.
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE"), createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 7));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_BASE"), createTimeBase("LONG_ON_TIME_BASE", 0x87, enumStringsTimeBase, 7));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE", "asir"), createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_BASE", "asir"), createTimeBase("LONG_ON_TIME_BASE", 0x87, enumStringsTimeBase, 4));
		// Only the SHORT form of the ON time base is registered for mp3p, and likewise for its
		// factor below.
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE", "mp3p"), createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 0));

		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_TIME_BASE"), createTimeBase("SHORT_OFFDELAY_TIME_BASE", 0x08, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_TIME_BASE"), createTimeBase("LONG_OFFDELAY_TIME_BASE", 0x88, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_TIME_BASE"), createTimeBase("SHORT_OFF_TIME_BASE", 0x09, enumStringsTimeBase, 7));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_TIME_BASE"), createTimeBase("LONG_OFF_TIME_BASE", 0x89, enumStringsTimeBase, 7));

		// The fal time bases are registered in SHORT form only, and all three move the default to
		// name index 4; their factors follow further down with defaults 2, 1 and 2.
		configurationParameterList.put(new ParameterMapKey("SHORT_ONDELAY_TIME_BASE", "fal"), createTimeBase("SHORT_ONDELAY_TIME_BASE", 0x06, enumStringsTimeBase, 4));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE", "fal"), createTimeBase("SHORT_ON_TIME_BASE", 0x07, enumStringsTimeBase, 4));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_TIME_BASE", "fal"), createTimeBase("SHORT_OFFDELAY_TIME_BASE", 0x08, enumStringsTimeBase, 4));

		// createTimeFactor bounds every factor to 0 through 31, the range of its 5-bit field, so
		// the defaults passed here must stay inside it.
		configurationParameterList.put(new ParameterMapKey("SHORT_ONDELAY_TIME_FACTOR"), createTimeFactor("SHORT_ONDELAY_TIME_FACTOR", 0x06, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_ONDELAY_TIME_FACTOR"), createTimeFactor("LONG_ONDELAY_TIME_FACTOR", 0x86, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR", "climate"), createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_FACTOR", "climate"), createTimeFactor("LONG_ON_TIME_FACTOR", 0x87, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR", "wgc"), createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_FACTOR", "wgc"), createTimeFactor("LONG_ON_TIME_FACTOR", 0x87, 4));
		// The unqualified ON and OFF entries pair base index 7 with factor 31, both at the top of
		// their fields.
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR"), createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 31));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_FACTOR"), createTimeFactor("LONG_ON_TIME_FACTOR", 0x87, 31));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR", "mp3p"), createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 1));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR", "asir"), createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_FACTOR", "asir"), createTimeFactor("LONG_ON_TIME_FACTOR", 0x87, 6));

		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_TIME_FACTOR"), createTimeFactor("SHORT_OFFDELAY_TIME_FACTOR", 0x08, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_TIME_FACTOR"), createTimeFactor("LONG_OFFDELAY_TIME_FACTOR", 0x88, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_TIME_FACTOR"), createTimeFactor("SHORT_OFF_TIME_FACTOR", 0x09, 31));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_TIME_FACTOR"), createTimeFactor("LONG_OFF_TIME_FACTOR", 0x89, 31));

		configurationParameterList.put(new ParameterMapKey("SHORT_ONDELAY_TIME_FACTOR", "fal"), createTimeFactor("SHORT_ONDELAY_TIME_FACTOR", 0x06, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR", "fal"), createTimeFactor("SHORT_ON_TIME_FACTOR", 0x07, 1));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_TIME_FACTOR", "fal"), createTimeFactor("SHORT_OFFDELAY_TIME_FACTOR", 0x08, 2));

		// These names feed four 1-bit fields in bytes 0x0a and 0x8a; createTimeMode picks bit 7
		// for ON and bit 6 for OFF, and all four default to index 0.
		final String[] enumStringsTimeMode = LinkTimeMode.getNames();
		// Byte 0x0a is packed by several helpers: bit 7 holds the ON time mode, bit 6 the OFF time
		// mode, bit 5 multiexecute, and bits 0 to 3 the profile action type. Byte 0x8a has the
		// same layout for LONG.
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_MODE"), createTimeMode(true, false, enumStringsTimeMode, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_MODE"), createTimeMode(true, true, enumStringsTimeMode, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_TIME_MODE"), createTimeMode(false, false, enumStringsTimeMode, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_TIME_MODE"), createTimeMode(false, true, enumStringsTimeMode, 0));

		// Both plain multiexecute flags default to false; only the dimmer LONG entry further down
		// starts as true.
		configurationParameterList.put(new ParameterMapKey("SHORT_MULTIEXECUTE"), createMultiexecute(false, false));
		configurationParameterList.put(new ParameterMapKey("LONG_MULTIEXECUTE"), createMultiexecute(true, false));

		// The full profile action list serves the unqualified, shutter and dimmer keys, while
		// door, door_lock and switch get their own lists and rgbw uses yet another list in a
		// separate byte.
		final String[] enumStringsProfileActionType = LinkProfileActionType.getNames();
		// The door list takes three names straight from LinkProfileActionType constants, so
		// default index 1 below resolves to PROFILE_ACTION_TYPE_JUMP's name and the maximum is
		// PROFILE_ACTION_TYPE_TOGGLE's name.
		final String[] enumStringProfileActionTypeDoor = new String[] { LinkProfileActionType.PROFILE_ACTION_TYPE_INACTIVE.name(),
				LinkProfileActionType.PROFILE_ACTION_TYPE_JUMP.name(), LinkProfileActionType.PROFILE_ACTION_TYPE_TOGGLE.name() };
		final String[] enumStringProfileActionTypeSwitch = LinkProfileActionType.getSwitchNames();
		// Default index 1 of the full list applies to both press lengths; shutter, dimmer,
		// dimmerDown and dimmerUp change only the LONG default.
		configurationParameterList.put(new ParameterMapKey("SHORT_PROFILE_ACTION_TYPE"), createProfileActionType(false, enumStringsProfileActionType,
				1));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE"), createProfileActionType(true, enumStringsProfileActionType, 1));
		// shutter and dimmer both select index 5 for LONG, dimmerDown 4 and dimmerUp 3, all in
		// bits 0 to 3 of byte 0x8a.
		configurationParameterList
		.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "shutter"), createProfileActionType(true, enumStringsProfileActionType, 5));
		configurationParameterList.put(new ParameterMapKey("SHORT_PROFILE_ACTION_TYPE", "switch"), createProfileActionType(false, enumStringProfileActionTypeSwitch,
				1));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "switch"), createProfileActionType(true, enumStringProfileActionTypeSwitch,
				1));

		// rgbw goes through createProfileActionTypeExtended, which stores the action type as a
		// whole byte at 0x59 (0xd9 for LONG) instead of the 4-bit slot in 0x0a, with defaults 1
		// for SHORT and 5 for LONG.
		final String[] enumStringsActionTypeRgbw = LinkProfileActionType.getRgbwNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_PROFILE_ACTION_TYPE", "rgbw"), createProfileActionTypeExtended(false, enumStringsActionTypeRgbw,
				1));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "rgbw"), createProfileActionTypeExtended(true, enumStringsActionTypeRgbw,
				5));


		// Same byte and bit as LONG_MULTIEXECUTE, bit 5 of 0x8a, but the default here is true.
		configurationParameterList.put(new ParameterMapKey("LONG_MULTIEXECUTE", "dimmer"), createMultiexecute(true, true));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "dimmer"), createProfileActionType(true, enumStringsProfileActionType, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "dimmerDown"), createProfileActionType(true, enumStringsProfileActionType, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "dimmerUp"), createProfileActionType(true, enumStringsProfileActionType, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_PROFILE_ACTION_TYPE", "door"), createProfileActionType(false, enumStringProfileActionTypeDoor,
				1));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "door"), createProfileActionType(true, enumStringProfileActionTypeDoor,
				1));

		// The plain jump-target list is converted from names alone, while the blind and door lists
		// come with int arrays that go to the five-argument createJtOff and createJtOn overloads.
		final String[] enumStringsJT = LinkJumpTarget.getNames();
		final String[] enumStringsBlindJT = LinkBlindJumpTarget.getNames();
		// The default index in every blind entry selects from the names array; the values array
		// plays no part in picking the default.
		final int[] enumValuesBlindJT = LinkBlindJumpTarget.getValues();
		// Four LinkJumpTarget names are mixed with the literal "PARTIAL_OPEN", and
		// enumValuesDoorJT lists five codes, 0, 2, 3, 5 and 8, to go with these five names.
		// Because min and max are taken as first and last name, the bounds are NOP's name and
		// "PARTIAL_OPEN".
		final String[] enumStringsDoorJT = new String[] { LinkJumpTarget.NOP.name(), LinkJumpTarget.RAMP_ON.name(), LinkJumpTarget.ON.name(),
				LinkJumpTarget.RAMP_OFF.name(), "PARTIAL_OPEN" };
		final int[] enumValuesDoorJT = new int[] { 0, 2, 3, 5, 8 };
		// Door light offers only the NOP, ON and OFF names, with three codes: 0, 3 and 6.
		final String[] enumStringsDoorLightJT = new String[] { LinkJumpTarget.NOP.name(), LinkJumpTarget.ON.name(), LinkJumpTarget.OFF.name() };
		final int[] enumValuesDoorLightJT = new int[] { 0, 3, 6 };
		// Door lock uses NOP's name plus three literals, "UNLOCK", "LOCK" and "OPEN", with four
		// codes: 0, 2, 5 and 8.
		final String[] enumStringsDoorLockJT = new String[] { LinkJumpTarget.NOP.name(), "UNLOCK", "LOCK", "OPEN" };
		final int[] enumValuesDoorLockJT = new int[] { 0, 2, 5, 8 };
		// JT_OFF lives in bits 4 to 7 of byte 0x0b (0x8b for LONG), and the JT_ON entries further
		// down fill bits 0 to 3 of the same byte.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 1));
		// Qualifiers such as rampOn, on, rampOff and off keep the byte, bits and name list and
		// move only the default, here to index 2; shade keeps the unqualified default of 1.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "rampOn"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "rampOn"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "on"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "on"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "rampOff"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "rampOff"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "off"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "off"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "shade"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "shade"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsJT, 1));
		// With the blind names the five-argument overload is used, so the converter also receives
		// LinkBlindJumpTarget's values; index 1 picks the second blind name.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "blind"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsBlindJT, enumValuesBlindJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "blind"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsBlindJT, enumValuesBlindJT, 1));
		configurationParameterList
		.put(new ParameterMapKey("SHORT_JT_OFF", "blind_offDelay"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsBlindJT, enumValuesBlindJT, 4));
		configurationParameterList
		.put(new ParameterMapKey("LONG_JT_OFF", "blind_offDelay"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsBlindJT, enumValuesBlindJT, 4));
		// door_rampOn default index 1 resolves to LinkJumpTarget.RAMP_ON's name in
		// enumStringsDoorJT.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "door_rampOn"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsDoorJT, enumValuesDoorJT,
				1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "door_rampOn"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsDoorJT, enumValuesDoorJT, 1));
		// door_light_on default index 1 resolves to LinkJumpTarget.ON's name in the door light
		// list.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "door_light_on"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsDoorLightJT,
				enumValuesDoorLightJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "door_light_on"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsDoorLightJT,
				enumValuesDoorLightJT, 1));
		// door_lock default index 1 resolves to the literal "UNLOCK".
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "door_lock"), createJtOff("SHORT_JT_OFF", 0x0b, enumStringsDoorLockJT, enumValuesDoorLockJT,
				1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "door_lock"), createJtOff("LONG_JT_OFF", 0x8b, enumStringsDoorLockJT, enumValuesDoorLockJT,
				1));

		// JT_ON shares byte 0x0b/0x8b with JT_OFF and occupies bits 0 to 3; its unqualified
		// default is index 4 of the plain list.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON"), createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 4));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "onDelay"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "onDelay"), createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 1));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "rampOn"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "rampOn"), createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "on"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "on"), createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "rampOff"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "rampOff"), createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "off"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "off"), createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "shade"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsJT, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "shade"), createJtOn("LONG_JT_ON", 0x8b, enumStringsJT, 4));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "blind"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsBlindJT, enumValuesBlindJT, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "blind"), createJtOn("LONG_JT_ON", 0x8b, enumStringsBlindJT, enumValuesBlindJT, 4));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "blind_onDelay"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsBlindJT, enumValuesBlindJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "blind_onDelay"), createJtOn("LONG_JT_ON", 0x8b, enumStringsBlindJT, enumValuesBlindJT, 1));
		// door_rampOff default index 3 resolves to LinkJumpTarget.RAMP_OFF's name.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "door_rampOff"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsDoorJT, enumValuesDoorJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "door_rampOff"), createJtOn("LONG_JT_ON", 0x8b, enumStringsDoorJT, enumValuesDoorJT, 3));
		// door_light_off default index 2 resolves to LinkJumpTarget.OFF's name.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "door_light_off"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsDoorLightJT,
				enumValuesDoorLightJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "door_light_off"), createJtOn("LONG_JT_ON", 0x8b, enumStringsDoorLightJT,
				enumValuesDoorLightJT, 2));
		// door_lock default index 2 resolves to the literal "LOCK".
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "door_lock"), createJtOn("SHORT_JT_ON", 0x0b, enumStringsDoorLockJT, enumValuesDoorLockJT,
				2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "door_lock"), createJtOn("LONG_JT_ON", 0x8b, enumStringsDoorLockJT, enumValuesDoorLockJT,
				2));


		// JT_OFFDELAY in bits 4 to 7 and JT_ONDELAY in bits 0 to 3 both live in 0x0c and 0x8c; the
		// unqualified OFFDELAY default is index 6 of the plain list.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "dimmer"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "dimmer"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "rampOff"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "rampOff"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "rampOn"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "rampOn"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "on"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "on"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "shade"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "shade"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsJT, 5));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "blind"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsBlindJT, enumValuesBlindJT, 8));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "blind"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsBlindJT, enumValuesBlindJT, 8));
		// blind_onDelay is also registered for JT_OFFDELAY, with default index 1, and
		// blind_offDelay for JT_ONDELAY, with index 4. So one qualifier string can select entries
		// across several parameter names.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "blind_onDelay"), createJtOff("SHORT_JT_OFFDELAY", 0x0c, enumStringsBlindJT, enumValuesBlindJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "blind_onDelay"), createJtOff("LONG_JT_OFFDELAY", 0x8c, enumStringsBlindJT, enumValuesBlindJT, 1));
		// JT_ONDELAY fills bits 0 to 3 of byte 0x0c with default 3; onDelay moves it to 1, dimmer
		// and shade to 2, and off to 6.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY"), createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY"), createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "onDelay"), createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "onDelay"), createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 1));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "dimmer"), createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "dimmer"), createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "off"), createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "off"), createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "shade"), createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "shade"), createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "blind"), createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsBlindJT, enumValuesBlindJT, 7));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "blind"), createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsBlindJT, enumValuesBlindJT, 7));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "blind_offDelay"), createJtOn("SHORT_JT_ONDELAY", 0x0c, enumStringsBlindJT, enumValuesBlindJT, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "blind_offDelay"), createJtOn("LONG_JT_ONDELAY", 0x8c, enumStringsBlindJT, enumValuesBlindJT, 4));

		// RAMPOFF and RAMPON jump targets use byte 0x0d/0x8d, upper and lower nibble respectively;
		// blind_rampoff and blind_rampon are qualifiers separate from blind, with their own
		// defaults.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF"), createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF"), createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "rampOn"), createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "rampOn"), createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "on"), createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "on"), createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "shade"), createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "shade"), createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "blind"), createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsBlindJT, enumValuesBlindJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "blind"), createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsBlindJT, enumValuesBlindJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "blind_rampoff"), createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsBlindJT, enumValuesBlindJT, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "blind_rampoff"), createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsBlindJT, enumValuesBlindJT, 5));
		// door_on default index 2 resolves to LinkJumpTarget.ON's name, both for JT_RAMPOFF here
		// and for JT_RAMPON below.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPOFF", "door_on"), createJtOff("SHORT_JT_RAMPOFF", 0x0d, enumStringsDoorJT, enumValuesDoorJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPOFF", "door_on"), createJtOff("LONG_JT_RAMPOFF", 0x8d, enumStringsDoorJT, enumValuesDoorJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON"), createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON"), createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON", "offDelay"), createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsJT, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON", "offDelay"), createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsJT, 4));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON", "shade"), createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON", "shade"), createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON", "blind"), createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsBlindJT, enumValuesBlindJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON", "blind"), createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsBlindJT, enumValuesBlindJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON", "blind_rampon"), createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsBlindJT, enumValuesBlindJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON", "blind_rampon"), createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsBlindJT, enumValuesBlindJT, 2));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_RAMPON", "door_on"), createJtOn("SHORT_JT_RAMPON", 0x0d, enumStringsDoorJT, enumValuesDoorJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_RAMPON", "door_on"), createJtOn("LONG_JT_RAMPON", 0x8d, enumStringsDoorJT, enumValuesDoorJT, 2));

		// createBoolean places single-bit flags in byte 0x0e: ONDELAY_MODE at bit 7 defaulting to
		// false, OFFDELAY_BLINK at bit 5 defaulting to true.
		configurationParameterList.put(new ParameterMapKey("SHORT_ONDELAY_MODE"), createBoolean("SHORT_ONDELAY_MODE", 0x0e, 7, false));
		configurationParameterList.put(new ParameterMapKey("LONG_ONDELAY_MODE"), createBoolean("LONG_ONDELAY_MODE", 0x8e, 7, false));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_BLINK"), createBoolean("SHORT_OFFDELAY_BLINK", 0x0e, 5, true));
		configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_BLINK"), createBoolean("LONG_OFFDELAY_BLINK", 0x8e, 5, true));
		// The "disabled" qualifier yields the same LONG_OFFDELAY_BLINK bit as the plain entry, but
		// with default false.
		configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_BLINK", "disabled"), createBoolean("LONG_OFFDELAY_BLINK", 0x8e, 5, false));

		// Each level is one byte wide with minimum 0.0; the plain maximum is 1, and the uniLight,
		// blind and ventilation variants mostly raise it to 1.01.
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL"), createPercentDoubleParameter("SHORT_OFF_LEVEL", 0x0f, 0, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL"), createPercentDoubleParameter("LONG_OFF_LEVEL", 0x8f, 0, 1));
		// uniLight raises the maximum to 1.01 only for SHORT_OFF_LEVEL; its LONG entry keeps 1.
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL", "uniLight"), createPercentDoubleParameter("SHORT_OFF_LEVEL", 0x0f, 0, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL", "uniLight"), createPercentDoubleParameter("LONG_OFF_LEVEL", 0x8f, 0, 1));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL", "blind"), createPercentDoubleParameter("SHORT_OFF_LEVEL", 0x0f, 0, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL", "blind"), createPercentDoubleParameter("LONG_OFF_LEVEL", 0x8f, 0, 1.01));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL", "ventilation"), createPercentDoubleParameter("SHORT_OFF_LEVEL", 0x0f, 0, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL", "ventilation"), createPercentDoubleParameter("LONG_OFF_LEVEL", 0x8f, 0, 1.01));

		// drd3 lowers the default from 0.1 to 0.05 at the same bytes, 0x10 and 0x90.
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_MIN_LEVEL"), createPercentDoubleParameter("SHORT_ON_MIN_LEVEL", 0x10, 0.1, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_MIN_LEVEL"), createPercentDoubleParameter("LONG_ON_MIN_LEVEL", 0x90, 0.1, 1));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_MIN_LEVEL", "drd3"), createPercentDoubleParameter("SHORT_ON_MIN_LEVEL", 0x10, 0.05, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_MIN_LEVEL", "drd3"), createPercentDoubleParameter("LONG_ON_MIN_LEVEL", 0x90, 0.05, 1));

		// Plain ON levels default to 1 and cap at 1.005, while uniLight, blind and ventilation cap
		// at 1.01.
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL"), createPercentDoubleParameter("SHORT_ON_LEVEL", 0x11, 1, 1.005));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL"), createPercentDoubleParameter("LONG_ON_LEVEL", 0x91, 1, 1.005));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL", "uniLight"), createPercentDoubleParameter("SHORT_ON_LEVEL", 0x11, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL", "uniLight"), createPercentDoubleParameter("LONG_ON_LEVEL", 0x91, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL", "blind"), createPercentDoubleParameter("SHORT_ON_LEVEL", 0x11, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL", "blind"), createPercentDoubleParameter("LONG_ON_LEVEL", 0x91, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL", "ventilation"), createPercentDoubleParameter("SHORT_ON_LEVEL", 0x11, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL", "ventilation"), createPercentDoubleParameter("LONG_ON_LEVEL", 0x91, 1, 1.01));

		// RAMP_START_STEP, DIM_STEP and OFFDELAY_STEP all default to 0.05 within 0 to 1, in bytes
		// 0x12, 0x17 and 0x18 and their LONG forms.
		configurationParameterList.put(new ParameterMapKey("SHORT_RAMP_START_STEP"), createPercentDoubleParameter("SHORT_RAMP_START_STEP", 0x12, 0.05, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_RAMP_START_STEP"), createPercentDoubleParameter("LONG_RAMP_START_STEP", 0x92, 0.05, 1));

		// Ramp-on timing uses byte 0x13 for both base (bits 5 to 7) and factor (bits 0 to 4),
		// defaulting to name index 0 and factor 5; ramp-off repeats this in 0x14.
		configurationParameterList.put(new ParameterMapKey("SHORT_RAMPON_TIME_BASE"), createTimeBase("SHORT_RAMPON_TIME_BASE", 0x13, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_RAMPON_TIME_FACTOR"), createTimeFactor("SHORT_RAMPON_TIME_FACTOR", 0x13, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_RAMPON_TIME_BASE"), createTimeBase("LONG_RAMPON_TIME_BASE", 0x93, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_RAMPON_TIME_FACTOR"), createTimeFactor("LONG_RAMPON_TIME_FACTOR", 0x93, 5));

		configurationParameterList.put(new ParameterMapKey("SHORT_RAMPOFF_TIME_BASE"), createTimeBase("SHORT_RAMPOFF_TIME_BASE", 0x14, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_RAMPOFF_TIME_FACTOR"), createTimeFactor("SHORT_RAMPOFF_TIME_FACTOR", 0x14, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_RAMPOFF_TIME_BASE"), createTimeBase("LONG_RAMPOFF_TIME_BASE", 0x94, enumStringsTimeBase, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_RAMPOFF_TIME_FACTOR"), createTimeFactor("LONG_RAMPOFF_TIME_FACTOR", 0x94, 5));

		// DIM_MIN_LEVEL and DIM_MAX_LEVEL default to the two ends of 0 to 1, in bytes 0x15 and
		// 0x16.
		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MIN_LEVEL"), createPercentDoubleParameter("SHORT_DIM_MIN_LEVEL", 0x15, 0, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MIN_LEVEL"), createPercentDoubleParameter("LONG_DIM_MIN_LEVEL", 0x95, 0, 1));

		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MAX_LEVEL"), createPercentDoubleParameter("SHORT_DIM_MAX_LEVEL", 0x16, 1, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MAX_LEVEL"), createPercentDoubleParameter("LONG_DIM_MAX_LEVEL", 0x96, 1, 1));

		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_STEP"), createPercentDoubleParameter("SHORT_DIM_STEP", 0x17, 0.05, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_STEP"), createPercentDoubleParameter("LONG_DIM_STEP", 0x97, 0.05, 1));

		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_STEP"), createPercentDoubleParameter("SHORT_OFFDELAY_STEP", 0x18, 0.05, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_STEP"), createPercentDoubleParameter("LONG_OFFDELAY_STEP", 0x98, 0.05, 1));

		// Both blink-period nibbles sit in byte 25 (0x19): OLDLEVEL in bits 4 to 7, OFFDELAYLEVEL
		// in bits 0 to 3. All four entries default to name index 4.
		final String[] enumStringsOffdelayBlinkPeriods = LinkOffdelayBlinkPeriod.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_BLINK_PERIOD_OLDLEVEL"), createOffdelayBlinkPeriod(true, false, enumStringsOffdelayBlinkPeriods, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_BLINK_PERIOD_OLDLEVEL"), createOffdelayBlinkPeriod(true, true, enumStringsOffdelayBlinkPeriods, 4));
		configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL"), createOffdelayBlinkPeriod(false, false, enumStringsOffdelayBlinkPeriods, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL"), createOffdelayBlinkPeriod(false, true, enumStringsOffdelayBlinkPeriods, 4));

		// The REF condition types reuse the plain CT names and the upper/lower nibble split of
		// createCtOff and createCtOn in bytes 0x1c and 0x9c.
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_REFOFF"), createCtOff("SHORT_CT_REFOFF", 0x1c, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_REFOFF"), createCtOff("LONG_CT_REFOFF", 0x9c, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("SHORT_CT_REFON"), createCtOn("SHORT_CT_REFON", 0x1c, enumStringsCT, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_CT_REFON"), createCtOn("LONG_CT_REFON", 0x9c, enumStringsCT, 0));

		// SHORT_MAX_TIME_FIRST_DIR starts at its maximum, 25.5, and LONG at 0; both are one byte
		// at 0x1d/0x9d.
		configurationParameterList.put(new ParameterMapKey("SHORT_MAX_TIME_FIRST_DIR"), createTenthDoubleParameter("SHORT_MAX_TIME_FIRST_DIR", 0x1d, 25.5, 25.5));
		configurationParameterList.put(new ParameterMapKey("LONG_MAX_TIME_FIRST_DIR"), createTenthDoubleParameter("LONG_MAX_TIME_FIRST_DIR", 0x9d, 0, 25.5));
		// blind and shutter override only the LONG default, to 0.1 and 0.4.
		configurationParameterList.put(new ParameterMapKey("LONG_MAX_TIME_FIRST_DIR", "blind"), createTenthDoubleParameter("LONG_MAX_TIME_FIRST_DIR", 0x9d, 0.1, 25.5));
		configurationParameterList.put(new ParameterMapKey("LONG_MAX_TIME_FIRST_DIR", "shutter"), createTenthDoubleParameter("LONG_MAX_TIME_FIRST_DIR", 0x9d, 0.4, 25.5));

		// The REF jump targets are registered only under blind qualifiers, with the blind names
		// and values; byte 0x1e holds REFOFF in bits 4 to 7 and REFON in bits 0 to 3.
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_REFOFF", "blind"), createJtOff("SHORT_JT_REFOFF", 0x1e, enumStringsBlindJT, enumValuesBlindJT, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_REFOFF", "blind"), createJtOff("LONG_JT_REFOFF", 0x9e, enumStringsBlindJT, enumValuesBlindJT, 6));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_REFOFF", "blind_rampoff"), createJtOff("SHORT_JT_REFOFF", 0x1e, enumStringsBlindJT, enumValuesBlindJT, 5));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_REFOFF", "blind_rampoff"), createJtOff("LONG_JT_REFOFF", 0x9e, enumStringsBlindJT, enumValuesBlindJT, 5));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_REFON", "blind"), createJtOn("SHORT_JT_REFON", 0x1e, enumStringsBlindJT, enumValuesBlindJT, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_REFON", "blind"), createJtOn("LONG_JT_REFON", 0x9e, enumStringsBlindJT, enumValuesBlindJT, 3));
		configurationParameterList.put(new ParameterMapKey("SHORT_JT_REFON", "blind_rampon"), createJtOn("SHORT_JT_REFON", 0x1e, enumStringsBlindJT, enumValuesBlindJT, 2));
		configurationParameterList.put(new ParameterMapKey("LONG_JT_REFON", "blind_rampon"), createJtOn("LONG_JT_REFON", 0x9e, enumStringsBlindJT, enumValuesBlindJT, 2));

		// Four literal driving-mode names; with the names-only createEnumeration the first and
		// last become the bounds.
		final String[] enumStringsDrivingMode = new String[] {"SET_POSITION_DIRECTLY",
				"SET_POSITION_ALWAYS_OVER_TOP_END_POSITION",
				"SET_POSITION_ALWAYS_OVER_BOTTOM_END_POSITION",
				"SET_POSITION_ALWAYS_OVER_NEXT_END_POSITION"};
		// bitLength 8 splits into 1 whole byte and 0 extra bits, so the driving mode takes all of
		// byte 0x1f (0x9f for LONG).
		configurationParameterList.put(new ParameterMapKey("SHORT_DRIVING_MODE"), createEnumeration("SHORT_DRIVING_MODE", 0x1f, 0, 8, enumStringsDrivingMode, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_DRIVING_MODE"), createEnumeration("LONG_DRIVING_MODE", 0x9f, 0, 8, enumStringsDrivingMode, 0));

		// getNames receives 256, the number of distinct codes an 8-bit field such as 0x24 or 0xa4
		// can carry.
		final String enumStringRepetitions[] = Repetitions.getNames(256);
		configurationParameterList.put(new ParameterMapKey("SHORT_PROFILE_REPETITIONS"), createEnumeration("SHORT_PROFILE_REPETITIONS", 0x24, 0, 8, enumStringRepetitions, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_REPETITIONS"), createEnumeration("LONG_PROFILE_REPETITIONS", 0xa4, 0, 8, enumStringRepetitions, 0));

		// Every OUTPUT_BEHAVIOUR variant (withColor, withColorExtended, withSound, withSpeed,
		// uniLight) maps the same whole byte, 0x25 or 0xa5. Only the name list, values and default
		// differ, so the qualifier decides how that byte is read.
		final String enumStringRGBColors[] = SimpleRGBColor.getNames(false);
		configurationParameterList.put(new ParameterMapKey("SHORT_OUTPUT_BEHAVIOUR", "withColor"), createEnumeration("SHORT_OUTPUT_BEHAVIOUR", 0x25, 0, 8, enumStringRGBColors, 7));
		configurationParameterList.put(new ParameterMapKey("LONG_OUTPUT_BEHAVIOUR", "withColor"), createEnumeration("LONG_OUTPUT_BEHAVIOUR", 0xa5, 0, 8, enumStringRGBColors, 7));

		// The extended colour list brings its own values, so the seven-argument createEnumeration
		// is used; the plain colour list above goes to StringEnumToInteger with names only.
		final String enumStringRGBColorsExtended[] = SimpleRGBColor.getNames(true);
		final int enumValuesRGBColorsExtended[] = SimpleRGBColor.getValues(true);
		configurationParameterList.put(new ParameterMapKey("SHORT_OUTPUT_BEHAVIOUR", "withColorExtended"), createEnumeration("SHORT_OUTPUT_BEHAVIOUR", 0x25, 0, 8, enumStringRGBColorsExtended, enumValuesRGBColorsExtended, 7));
		configurationParameterList.put(new ParameterMapKey("LONG_OUTPUT_BEHAVIOUR", "withColorExtended"), createEnumeration("LONG_OUTPUT_BEHAVIOUR", 0xa5, 0, 8, enumStringRGBColorsExtended, enumValuesRGBColorsExtended, 7));

		String enumStringSoundFiles[] = SoundFile.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_OUTPUT_BEHAVIOUR", "withSound"), createEnumeration("SHORT_OUTPUT_BEHAVIOUR", 0x25, 0, 8, enumStringSoundFiles, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_OUTPUT_BEHAVIOUR", "withSound"), createEnumeration("LONG_OUTPUT_BEHAVIOUR", 0xa5, 0, 8, enumStringSoundFiles, 0));

		// withSpeed defaults to index 1 of the ShadingSpeed names.
		final String enumStringSpeed[] = ShadingSpeed.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_OUTPUT_BEHAVIOUR", "withSpeed"), createEnumeration("SHORT_OUTPUT_BEHAVIOUR", 0x25, 0, 8, enumStringSpeed, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_OUTPUT_BEHAVIOUR", "withSpeed"), createEnumeration("LONG_OUTPUT_BEHAVIOUR", 0xa5, 0, 8, enumStringSpeed, 1));

		// Control mode occupies bits 0 to 3 of 0x29/0xa9; SHORT defaults to index 6 and LONG to 0.
		final String[] enumStringsControlMode = LinkControlModeRC.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_CONTROL_MODE_RC"), createControlModeRC(false, enumStringsControlMode, 6));
		configurationParameterList.put(new ParameterMapKey("LONG_CONTROL_MODE_RC"), createControlModeRC(true, enumStringsControlMode, 0));

		// Temperature RC, minimal floor temperature and both eco temperatures go through
		// ClimateGeneralConfigurationParameterFactory.createTemperature with 5 and 30 as extra
		// arguments; delta temperature is the only temperature built here directly.
		configurationParameterList.put(new ParameterMapKey("SHORT_TEMPERATURE_RC"), createTemperatureRC(false, 17d));
		configurationParameterList.put(new ParameterMapKey("LONG_TEMPERATURE_RC"), createTemperatureRC(true, 17d));

		// Delta temperature defaults to 0 within -5 to 5, in a 5-bit field of byte 0x2b/0xab.
		configurationParameterList.put(new ParameterMapKey("SHORT_DELTA_TEMPERATURE"), createDeltaTemperature(false, 0d));
		configurationParameterList.put(new ParameterMapKey("LONG_DELTA_TEMPERATURE"), createDeltaTemperature(true, 0d));

		configurationParameterList.put(new ParameterMapKey("SHORT_MINIMAL_FLOOR_TEMPERATURE"), createMinimalFloorTemperature(false, 19d));
		configurationParameterList.put(new ParameterMapKey("LONG_MINIMAL_FLOOR_TEMPERATURE"), createMinimalFloorTemperature(true, 19d));

		// Heating clock function is a 1-bit enumeration at bit 0 of 0x2e/0xae, and
		// createBooleanEnumeration gives its first two names the codes 0 and 1.
		final String[] heatingClockFunctionEnumValues = LinkHeatingClockFunction.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_HEATING_CLOCK_FUNCTION"), createBooleanEnumeration("SHORT_HEATING_CLOCK_FUNCTION", 0x2e, 0, heatingClockFunctionEnumValues, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_HEATING_CLOCK_FUNCTION"), createBooleanEnumeration("LONG_HEATING_CLOCK_FUNCTION", 0xae, 0, heatingClockFunctionEnumValues, 0));

		// Acoustic and optical selection split byte 0x2f: acoustic takes 5 bits starting at bit 3,
		// optical 3 bits starting at bit 0.
		final String[] acoustigSignalsEnumString = SignalAcoustic.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_SIGNAL_SELECTION_ACOUSTIC"), createSignalSelectionAcoustic(false, acoustigSignalsEnumString, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_SIGNAL_SELECTION_ACOUSTIC"), createSignalSelectionAcoustic(true, acoustigSignalsEnumString, 1));

		final String[] opticalSignalsEnumString = SignalOptical.getNames();
		// Optical defaults differ by press length, index 4 for SHORT and 1 for LONG.
		configurationParameterList.put(new ParameterMapKey("SHORT_SIGNAL_SELECTION_OPTICAL"), createSignalSelectionOptical(false, opticalSignalsEnumString, 4));
		configurationParameterList.put(new ParameterMapKey("LONG_SIGNAL_SELECTION_OPTICAL"), createSignalSelectionOptical(true, opticalSignalsEnumString, 1));


		// Eco heating at 0x30 defaults to 19, and eco cooling below at 0x31 to 23.
		configurationParameterList.put(new ParameterMapKey("SHORT_ECO_HEATING_TEMPERATURE"), createEcoHeatingTemperature(false, 19d));
		configurationParameterList.put(new ParameterMapKey("LONG_ECO_HEATING_TEMPERATURE"), createEcoHeatingTemperature(true, 19d));

		configurationParameterList.put(new ParameterMapKey("SHORT_ECO_COOLING_TEMPERATURE"), createEcoCoolingTemperature(false, 23d));
		configurationParameterList.put(new ParameterMapKey("LONG_ECO_COOLING_TEMPERATURE"), createEcoCoolingTemperature(true, 23d));

		// Byte 0x32 holds the humidity limit flag at bit 7 and the 7-bit limit value below it.
		// These enable/disable names also drive the cooling and heating flags in 0x34 and 0x35.
		final String[] enableDisableEnumValues = LinkDisableEnable.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_HUMIDITY_LIMIT_DISABLE"), createBooleanEnumeration("SHORT_HUMIDITY_LIMIT_DISABLE", 0x32, 7, enableDisableEnumValues, 1));
		// The long-press form is keyed and named PRE_HUMIDITY_LIMIT_DISABLE rather than LONG_,
		// though it still uses byte 0xb2.
		configurationParameterList.put(new ParameterMapKey("PRE_HUMIDITY_LIMIT_DISABLE"), createBooleanEnumeration("PRE_HUMIDITY_LIMIT_DISABLE", 0xb2, 7, enableDisableEnumValues, 1));

		configurationParameterList.put(new ParameterMapKey("SHORT_HUMIDITY_LIMIT_VALUE"), createHumidityLimitValue(false, 60));
		configurationParameterList.put(new ParameterMapKey("PRE_HUMIDITY_LIMIT_VALUE"), createHumidityLimitValue(true, 60));

		// Switching intervals reuse the 3-bit base and 5-bit factor layout of createTimeBase and
		// createTimeFactor in byte 0x33, but with their own base names and default index 7.
		final String[] enumStringsSwitchingIntervalBase = LinkSwitchingIntervalTimeBase.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_SWITCHING_INTERVAL_BASE"), createTimeBase("SHORT_SWITCHING_INTERVAL_BASE", 0x33, enumStringsSwitchingIntervalBase, 7));
		configurationParameterList.put(new ParameterMapKey("LONG_SWITCHING_INTERVAL_BASE"), createTimeBase("LONG_SWITCHING_INTERVAL_BASE", 0xb3, enumStringsSwitchingIntervalBase, 7));
		configurationParameterList.put(new ParameterMapKey("SHORT_SWITCHING_INTERVAL_FACTOR"), createTimeFactor("SHORT_SWITCHING_INTERVAL_FACTOR", 0x33, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_SWITCHING_INTERVAL_FACTOR"), createTimeFactor("LONG_SWITCHING_INTERVAL_FACTOR", 0xb3, 0));

		// fal keeps base index 7 but raises the factor default from 0 to 14.
		configurationParameterList.put(new ParameterMapKey("SHORT_SWITCHING_INTERVAL_BASE", "fal"), createTimeBase("SHORT_SWITCHING_INTERVAL_BASE", 0x33, enumStringsSwitchingIntervalBase, 7));
		configurationParameterList.put(new ParameterMapKey("SHORT_SWITCHING_INTERVAL_FACTOR", "fal"), createTimeFactor("SHORT_SWITCHING_INTERVAL_FACTOR", 0x33, 14));

		// The cooling and heating disable flags use bit 0 of 0x34/0xb4 and 0x35/0xb5, and all four
		// default to index 1.
		configurationParameterList.put(new ParameterMapKey("SHORT_COOLING_DISABLE"), createBooleanEnumeration("SHORT_COOLING_DISABLE", 0x34, 0, enableDisableEnumValues, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_COOLING_DISABLE"), createBooleanEnumeration("LONG_COOLING_DISABLE", 0xb4, 0, enableDisableEnumValues, 1));

		configurationParameterList.put(new ParameterMapKey("SHORT_HEATING_DISABLE"), createBooleanEnumeration("SHORT_HEATING_DISABLE", 0x35, 0, enableDisableEnumValues, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_HEATING_DISABLE"), createBooleanEnumeration("LONG_HEATING_DISABLE", 0xb5, 0, enableDisableEnumValues, 1));

		// Heating mode selection is a 2-bit enumeration in bits 0 and 1 of 0x36/0xb6.
		final String enumStringsHeatingModeSelection[] = LinkHeatingModeSelection.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_HEATING_MODE_SELECTION"), createEnumeration("SHORT_HEATING_MODE_SELECTION", 0x36, 0, 2, enumStringsHeatingModeSelection, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_HEATING_MODE_SELECTION"), createEnumeration("LONG_HEATING_MODE_SELECTION", 0xb6, 0, 2, enumStringsHeatingModeSelection, 0));

		// Floor heating mode takes 3 bits at 0x37. For falmot the SHORT entry keeps that field but
		// takes its names from getNames(2), so its maximum becomes that list's last name.
		final String enumStringsFloorHeating[] = LinkFloorHeatingMode.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_FLOOR_HEATING_MODE"), createEnumeration("SHORT_FLOOR_HEATING_MODE", 0x37, 0, 3, enumStringsFloorHeating, 0));
		final String enumStringsFloorHeatingShort[] = LinkFloorHeatingMode.getNames(2);
		configurationParameterList.put(new ParameterMapKey("SHORT_FLOOR_HEATING_MODE", "falmot"), createEnumeration("SHORT_FLOOR_HEATING_MODE", 0x37, 0, 3, enumStringsFloorHeatingShort, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_FLOOR_HEATING_MODE"), createEnumeration("LONG_FLOOR_HEATING_MODE", 0xb7, 0, 3, enumStringsFloorHeating, 0));

		// OFF_LEVEL_2 and ON_LEVEL_2 default to their own maximum, 1.01, at 0x38 and 0x39; the
		// blind entries below lower the defaults to 0 and 1.
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL_2"), createPercentDoubleParameter("SHORT_OFF_LEVEL_2", 0x38, 1.01, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL_2"), createPercentDoubleParameter("LONG_OFF_LEVEL_2", 0xb8, 1.01, 1.01));

		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL_2"), createPercentDoubleParameter("SHORT_ON_LEVEL_2", 0x39, 1.01, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL_2"), createPercentDoubleParameter("LONG_ON_LEVEL_2", 0xb9, 1.01, 1.01));

		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL_2", "blind"), createPercentDoubleParameter("SHORT_OFF_LEVEL_2", 0x38, 0, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL_2", "blind"), createPercentDoubleParameter("LONG_OFF_LEVEL_2", 0xb8, 0, 1.01));

		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL_2", "blind"), createPercentDoubleParameter("SHORT_ON_LEVEL_2", 0x39, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL_2", "blind"), createPercentDoubleParameter("LONG_ON_LEVEL_2", 0xb9, 1, 1.01));

		// The shade qualifiers reuse the OFF_LEVEL, ON_LEVEL and LEVEL_2 names but move them to
		// two-byte fields at 0x3a, 0x3c, 0x3e and 0x40, or 0xba to 0xc0 for LONG; the steps of 2
		// give each 16-bit value its own bytes.
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL", "shade"), create16BitPercentDoubleParameter("SHORT_OFF_LEVEL", 0x3a, 0, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL", "shade"), create16BitPercentDoubleParameter("LONG_OFF_LEVEL", 0xba, 0, 1.01));

		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL", "shade"), create16BitPercentDoubleParameter("SHORT_ON_LEVEL", 0x3c, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL", "shade"), create16BitPercentDoubleParameter("LONG_ON_LEVEL", 0xbc, 1, 1.01));

		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_LEVEL_2", "shade"), create16BitPercentDoubleParameter("SHORT_OFF_LEVEL_2", 0x3e, 0, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_LEVEL_2", "shade"), create16BitPercentDoubleParameter("LONG_OFF_LEVEL_2", 0xbe, 0, 1.01));

		configurationParameterList.put(new ParameterMapKey("SHORT_ON_LEVEL_2", "shade"), create16BitPercentDoubleParameter("SHORT_ON_LEVEL_2", 0x40, 1, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_LEVEL_2", "shade"), create16BitPercentDoubleParameter("LONG_ON_LEVEL_2", 0xc0, 1, 1.01));

		// These keys drop the SHORT_/LONG_ prefix yet reuse the SHORT index bytes 0x06, 0x07, 0x08
		// and 0x33. The time bases exist only under fal, while the factors also come under
		// fal_boiler, fal_pump and falmot with their own defaults.
		configurationParameterList.put(new ParameterMapKey("ONDELAY_TIME_BASE", "fal"), createTimeBase("ONDELAY_TIME_BASE", 0x06, enumStringsTimeBase, 4));
		configurationParameterList.put(new ParameterMapKey("ONDELAY_TIME_FACTOR", "fal_boiler"), createTimeFactor("ONDELAY_TIME_FACTOR", 0x06, 0));
		configurationParameterList.put(new ParameterMapKey("ONDELAY_TIME_FACTOR", "fal_pump"), createTimeFactor("ONDELAY_TIME_FACTOR", 0x06, 2));

		configurationParameterList.put(new ParameterMapKey("ON_TIME_BASE", "fal"), createTimeBase("ON_TIME_BASE", 0x07, enumStringsTimeBase, 4));
		configurationParameterList.put(new ParameterMapKey("ON_TIME_FACTOR", "fal"), createTimeFactor("ON_TIME_FACTOR", 0x07, 5));
		configurationParameterList.put(new ParameterMapKey("ON_TIME_FACTOR", "fal_pump"), createTimeFactor("ON_TIME_FACTOR", 0x07, 1));
		configurationParameterList.put(new ParameterMapKey("ON_TIME_FACTOR", "falmot"), createTimeFactor("ON_TIME_FACTOR", 0x07, 1));

		configurationParameterList.put(new ParameterMapKey("OFFDELAY_TIME_BASE", "fal"), createTimeBase("OFFDELAY_TIME_BASE", 0x08, enumStringsTimeBase, 4));
		configurationParameterList.put(new ParameterMapKey("OFFDELAY_TIME_FACTOR", "fal_boiler"), createTimeFactor("OFFDELAY_TIME_FACTOR", 0x08, 0));
		configurationParameterList.put(new ParameterMapKey("OFFDELAY_TIME_FACTOR", "fal_pump"), createTimeFactor("OFFDELAY_TIME_FACTOR", 0x08, 2));

		configurationParameterList.put(new ParameterMapKey("SWITCHING_INTERVAL_BASE", "fal"), createTimeBase("SWITCHING_INTERVAL_BASE", 0x33, enumStringsSwitchingIntervalBase, 7));
		configurationParameterList.put(new ParameterMapKey("SWITCHING_INTERVAL_FACTOR", "fal"), createTimeFactor("SWITCHING_INTERVAL_FACTOR", 0x33, 14));


		// bwth copies the fal ON time settings (base index 4, factor 5) and switching interval
		// settings (base index 7, factor 14).
		configurationParameterList.put(new ParameterMapKey("ON_TIME_BASE", "bwth"), createTimeBase("ON_TIME_BASE", 0x07, enumStringsTimeBase, 4));
		configurationParameterList.put(new ParameterMapKey("ON_TIME_FACTOR", "bwth"), createTimeFactor("ON_TIME_FACTOR", 0x07, 5));

		configurationParameterList.put(new ParameterMapKey("SWITCHING_INTERVAL_BASE", "bwth"), createTimeBase("SWITCHING_INTERVAL_BASE", 0x33, enumStringsSwitchingIntervalBase, 7));
		configurationParameterList.put(new ParameterMapKey("SWITCHING_INTERVAL_FACTOR", "bwth"), createTimeFactor("SWITCHING_INTERVAL_FACTOR", 0x33, 14));


		// Passing null instead of a press flag gives the unprefixed name and leaves the index byte
		// at 0x2d.
		configurationParameterList.put(new ParameterMapKey("MINIMAL_FLOOR_TEMPERATURE", "bwth"), createMinimalFloorTemperature(null, 19d));

		// Unlike the SHORT entry, the bwth humidity flag defaults to index 0 of the enable/disable
		// names.
		configurationParameterList.put(new ParameterMapKey("HUMIDITY_LIMIT_DISABLE", "bwth"), createBooleanEnumeration("HUMIDITY_LIMIT_DISABLE", 0x32, 7, enableDisableEnumValues, 0));
		configurationParameterList.put(new ParameterMapKey("HUMIDITY_LIMIT_VALUE", "bwth"), createHumidityLimitValue(null, 60));

		configurationParameterList.put(new ParameterMapKey("COOLING_DISABLE", "bwth"), createBooleanEnumeration("COOLING_DISABLE", 0x34, 0, enableDisableEnumValues, 1));
		configurationParameterList.put(new ParameterMapKey("HEATING_DISABLE", "bwth"), createBooleanEnumeration("HEATING_DISABLE", 0x35, 0, enableDisableEnumValues, 1));

		configurationParameterList.put(new ParameterMapKey("HEATING_MODE_SELECTION", "bwth"), createEnumeration("HEATING_MODE_SELECTION", 0x36, 0, 2, enumStringsHeatingModeSelection, 0));

		configurationParameterList.put(new ParameterMapKey("FLOOR_HEATING_MODE", "bwth"), createEnumeration("FLOOR_HEATING_MODE", 0x37, 0, 3, enumStringsFloorHeating, 0));

		// Week program options are a 2-bit enumeration at 0x42/0xc2.
		final String[] enumStringsWP_Options = LinkWeekProgramOptions.getNames();
		configurationParameterList.put(new ParameterMapKey("SHORT_WP_OPTIONS"), createEnumeration("SHORT_WP_OPTIONS", 0x42, 0, 2, enumStringsWP_Options, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_WP_OPTIONS"), createEnumeration("LONG_WP_OPTIONS", 0xc2, 0, 2, enumStringsWP_Options, 0));


		// door_lock offers only the first two action names, so default index 1 resolves to
		// PROFILE_ACTION_TYPE_JUMP's name, which is also the maximum.
		final String[] enumStringProfileActionTypeDoorLock = { LinkProfileActionType.PROFILE_ACTION_TYPE_INACTIVE.name(),
				LinkProfileActionType.PROFILE_ACTION_TYPE_JUMP.name() };
		configurationParameterList.put(new ParameterMapKey("SHORT_PROFILE_ACTION_TYPE", "door_lock"),
				createProfileActionType(false, enumStringProfileActionTypeDoorLock, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "door_lock"),
				createProfileActionType(true, enumStringProfileActionTypeDoorLock, 1));




		//wrc 6
		final String[] enumStringsOpticalSignalBehaviourWRC6 = OpticalSignalBehaviour.getNames();
		// getValues is called with 0; the behaviour occupies bits 4 to 7 of 0x43, and the colour
		// below takes bits 0 to 3 of the same byte.
		final int[] enumValuesOpticalSignalBehaviourWRC6 = OpticalSignalBehaviour.getValues(0);
		configurationParameterList.put(new ParameterMapKey("SHORT_OPTICAL_SIGNAL_BEHAVIOUR"), createEnumeration(
				"SHORT_OPTICAL_SIGNAL_BEHAVIOUR", 0x43, 4, 4, enumStringsOpticalSignalBehaviourWRC6, enumValuesOpticalSignalBehaviourWRC6, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_OPTICAL_SIGNAL_BEHAVIOUR"), createEnumeration(
				"LONG_OPTICAL_SIGNAL_BEHAVIOUR", 0xc3, 4, 4, enumStringsOpticalSignalBehaviourWRC6, enumValuesOpticalSignalBehaviourWRC6, 1));


		// The colour names and values come from SimpleRGBColorOpticalSignal and go to the
		// seven-argument createEnumeration with default index 1.
		final String[] enumStringRGBColorsWRC6 = SimpleRGBColorOpticalSignal.getNames();
		final int[] enumValuesRGBColorsWRC6 = SimpleRGBColorOpticalSignal.getValues();

		configurationParameterList.put(new ParameterMapKey("SHORT_OPTICAL_SIGNAL_COLOR"), createEnumeration(
				"SHORT_OPTICAL_SIGNAL_COLOR", 0x43, 0, 4, enumStringRGBColorsWRC6, enumValuesRGBColorsWRC6, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_OPTICAL_SIGNAL_COLOR"), createEnumeration(
				"LONG_OPTICAL_SIGNAL_COLOR", 0xc3, 0, 4, enumStringRGBColorsWRC6, enumValuesRGBColorsWRC6, 1));

		// Hue uses the 9-bit helper, one byte plus one bit, since 360 and 361 would not fit the 0
		// to 255 of one byte. MIN starts at bit 4 of 0x44 and MAX at bit 0 of 0x45.
		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MIN_HUE"), create9bitInteger("SHORT_DIM_MIN_HUE", 0x44, 4, 360, 0, 360));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MIN_HUE"), create9bitInteger("LONG_DIM_MIN_HUE", 0xc4, 4, 360, 0, 360));

		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MAX_HUE"), create9bitInteger("SHORT_DIM_MAX_HUE", 0x45, 0, 360, 0, 360));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MAX_HUE"), create9bitInteger("LONG_DIM_MAX_HUE", 0xc5, 0, 360, 0, 360));

		// Hue step fits one byte at 0x47/0xc7, range 0 to 180, default 0.
		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_STEP_HUE"), create8bitInteger("SHORT_DIM_STEP_HUE", 0x47, 0, 0, 180));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_STEP_HUE"), create8bitInteger("LONG_DIM_STEP_HUE", 0xc7, 0, 0, 180));

		// OFF and ON hue allow 361, one above the 360 of the dim range, and default to it.
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_HUE"), create9bitInteger("SHORT_OFF_HUE", 0x48, 4, 361, 0, 361));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_HUE"), create9bitInteger("LONG_OFF_HUE", 0xc8, 4, 361, 0, 361));

		configurationParameterList.put(new ParameterMapKey("SHORT_ON_HUE"), create9bitInteger("SHORT_ON_HUE", 0x49, 0, 361, 0, 361));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_HUE"), create9bitInteger("LONG_ON_HUE", 0xc9, 0, 361, 0, 361));



		// Saturation reuses the one-byte percent layout at 0x4b to 0x4f; DIM_MIN and DIM_MAX
		// default to the ends of 0 to 1, and DIM_STEP to 0.
		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MIN_SATURATION"), createPercentDoubleParameter("SHORT_DIM_MIN_SATURATION", 0x4b, 0, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MIN_SATURATION"), createPercentDoubleParameter("LONG_DIM_MIN_SATURATION", 0xcb, 0, 1));

		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MAX_SATURATION"), createPercentDoubleParameter("SHORT_DIM_MAX_SATURATION", 0x4c, 1, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MAX_SATURATION"), createPercentDoubleParameter("LONG_DIM_MAX_SATURATION", 0xcc, 1, 1));

		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_STEP_SATURATION"), createPercentDoubleParameter("SHORT_DIM_STEP_SATURATION", 0x4d, 0, 1));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_STEP_SATURATION"), createPercentDoubleParameter("LONG_DIM_STEP_SATURATION", 0xcd, 0, 1));

		// OFF and ON saturation default to their maximum, 1.01.
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_SATURATION"), createPercentDoubleParameter("SHORT_OFF_SATURATION", 0x4e, 1.01, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_SATURATION"), createPercentDoubleParameter("LONG_OFF_SATURATION", 0xce, 1.01, 1.01));

		configurationParameterList.put(new ParameterMapKey("SHORT_ON_SATURATION"), createPercentDoubleParameter("SHORT_ON_SATURATION", 0x4f, 1.01, 1.01));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_SATURATION"), createPercentDoubleParameter("LONG_ON_SATURATION", 0xcf, 1.01, 1.01));



		// Colour temperatures are one byte each, converted by IntegerToInteger(0.02, 0.0); DIM_MIN
		// and DIM_MAX default to the bounds 1000 and 10000.
		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MIN_COLOR_TEMPERATURE"), create8bitColorTemperature("SHORT_DIM_MIN_COLOR_TEMPERATURE", 0x50, 1000, 1000, 10000));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MIN_COLOR_TEMPERATURE"), create8bitColorTemperature("LONG_DIM_MIN_COLOR_TEMPERATURE", 0xd0, 1000, 1000, 10000));

		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_MAX_COLOR_TEMPERATURE"), create8bitColorTemperature("SHORT_DIM_MAX_COLOR_TEMPERATURE", 0x51, 10000, 1000, 10000));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_MAX_COLOR_TEMPERATURE"), create8bitColorTemperature("LONG_DIM_MAX_COLOR_TEMPERATURE", 0xd1, 10000, 1000, 10000));


		// Dim step colour temperature is bounded 0 to 10000 with default 0, at 0x52/0xd2.
		configurationParameterList.put(new ParameterMapKey("SHORT_DIM_STEP_COLOR_TEMPERATURE"), createDimStepColorTemperature("SHORT_DIM_STEP_COLOR_TEMPERATURE", 0x52, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_DIM_STEP_COLOR_TEMPERATURE"), createDimStepColorTemperature("LONG_DIM_STEP_COLOR_TEMPERATURE", 0xd2, 0));

		// OFF and ON colour temperatures allow up to 10200 and default to 10100, above the 10000
		// dim maximum.
		configurationParameterList.put(new ParameterMapKey("SHORT_OFF_COLOR_TEMPERATURE"), create8bitColorTemperature("SHORT_OFF_COLOR_TEMPERATURE", 0x53, 10100, 1000, 10200));
		configurationParameterList.put(new ParameterMapKey("LONG_OFF_COLOR_TEMPERATURE"), create8bitColorTemperature("LONG_OFF_COLOR_TEMPERATURE", 0xd3, 10100, 1000, 10200));

		configurationParameterList.put(new ParameterMapKey("SHORT_ON_COLOR_TEMPERATURE"), create8bitColorTemperature("SHORT_ON_COLOR_TEMPERATURE", 0x54, 10100, 1000, 10200));
		configurationParameterList.put(new ParameterMapKey("LONG_ON_COLOR_TEMPERATURE"), create8bitColorTemperature("LONG_ON_COLOR_TEMPERATURE", 0xd4, 10100, 1000, 10200));



		// Effect supplies names and values for the uniLight OUTPUT_BEHAVIOUR variant, default
		// index 0.
		final String[] enumStringEffect = Effect.getNames();
		final int[] enumValuesEffect = Effect.getValues();
		configurationParameterList.put(new ParameterMapKey("SHORT_OUTPUT_BEHAVIOUR", "uniLight"), createEnumeration("SHORT_OUTPUT_BEHAVIOUR", 0x25, 0, 8, enumStringEffect, enumValuesEffect, 0));
		configurationParameterList.put(new ParameterMapKey("LONG_OUTPUT_BEHAVIOUR", "uniLight"), createEnumeration("LONG_OUTPUT_BEHAVIOUR", 0xa5, 0, 8, enumStringEffect, enumValuesEffect, 0));


		// Byte 0x5a is split: the slats time takes bits 0 to 5 and SLATS_MOVEMENTS_TO_SKIP bits 6
		// and 7. SHORT defaults the time to its 3.15 maximum and LONG to 0.1.
		configurationParameterList.put(new ParameterMapKey("SHORT_MAX_TIME_FIRST_DIR_SLATS"), createMaxTimeFirstFirstSlatsParameter("SHORT_MAX_TIME_FIRST_DIR_SLATS", 0x5a, 3.15));
		configurationParameterList.put(new ParameterMapKey("LONG_MAX_TIME_FIRST_DIR_SLATS"), createMaxTimeFirstFirstSlatsParameter("LONG_MAX_TIME_FIRST_DIR_SLATS", 0xda, 0.1));
		// The 2-bit field allows 0 to 3, default 0, for both press lengths.
		configurationParameterList.put(new ParameterMapKey("SHORT_SLATS_MOVEMENTS_TO_SKIP"), create2bitInteger("SHORT_SLATS_MOVEMENTS_TO_SKIP", 0x5a, 6, 0, 0, 3));
		configurationParameterList.put(new ParameterMapKey("LONG_SLATS_MOVEMENTS_TO_SKIP"), create2bitInteger("LONG_SLATS_MOVEMENTS_TO_SKIP", 0xda, 6, 0, 0, 3));

	}


	/**
	 * Builds a 1-bit BOOLEAN field at bitIndex of listNumber with range false to true. No
	 * converter is passed, whereas createMultiexecute supplies BoolToInteger.
	 */
	private static ConfigurationParameter createBoolean(String parameterName, int listNumber, int bitIndex, boolean defaultValue) throws NoSuchTypeConverterException {
		final ConfigurationParameter result = new 	ConfigurationParameter(
				parameterName,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				null,
				3,
				listNumber,
				bitIndex,
				0,
				1,
				defaultValue,
				false,
				true);
		return result;
	}

	/**
	 * Builds a 1-bit enumeration whose first two names get the codes 0 and 1. enumStrings needs at
	 * least two entries, and the bounds are always enumStrings[0] and enumStrings[1] even if the
	 * array is longer. A defaultValueIndex outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ConfigurationParameter createBooleanEnumeration(String parameterName, int listNumber, int bitIndex, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings,new int[] { 0, 1 } ),
				3,
				listNumber,
				bitIndex,
				0,
				1,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[1]);
	}

	/**
	 * Builds an enumeration of bitLength bits split into whole bytes and leftover bits: 8 gives 1
	 * and 0, 3 gives 0 and 3, 2 gives 0 and 2. The bounds are the first and last name, and an
	 * empty array or an out-of-range default index throws ArrayIndexOutOfBoundsException.
	 */
	private static ConfigurationParameter createEnumeration(String parameterName, int listNumber, int bitIndex, int bitLength, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				listNumber,
				bitIndex,
				bitLength / 8,
				bitLength % 8,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Same layout and bounds as the names-only overload, but hands enumValues to
	 * StringEnumToInteger together with the names; the default is still picked from enumStrings by
	 * position.
	 */
	private static ConfigurationParameter createEnumeration(String parameterName, int listNumber, int bitIndex, int bitLength, String[] enumStrings, int[] enumValues,  int defaultValueIndex) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings, enumValues),
				3,
				listNumber,
				bitIndex,
				bitLength / 8,
				bitLength % 8,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Builds a one-byte FLOAT field at bit 0, converted by DoubleToInteger(200.0, 0.0). The
	 * minimum is fixed at 0.0, and callers set the maximum, using 1, 1.005 or 1.01 in
	 * fillParameterList.
	 */
	private static ConfigurationParameter createPercentDoubleParameter(String parameterName, int listNumber, double defaultValue, double maxValue) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new DoubleToInteger(200.0, 0.0),
				3,
				listNumber,
				0,
				1,
				0,
				defaultValue,
				0.00,
				maxValue);
	}

	/**
	 * Differs from createPercentDoubleParameter only in a two-byte field and
	 * DoubleToInteger(50000, 0.0); callers place such fields two index bytes apart.
	 */
	private static ConfigurationParameter create16BitPercentDoubleParameter(String parameterName, int listNumber, double defaultValue, double maxValue) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new DoubleToInteger(50000d, 0.0),
				3,
				listNumber,
				0,
				2,
				0,
				defaultValue,
				0.00,
				maxValue);
	}

	/**
	 * One-byte FLOAT field with DoubleToInteger(10.0, 0.0) and minimum 0.0; fillParameterList uses
	 * it only for MAX_TIME_FIRST_DIR, with maximum 25.5.
	 */
	private static ConfigurationParameter createTenthDoubleParameter(String parameterName, int listNumber, double defaultValue, double maxValue) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new DoubleToInteger(10.0, 0.0),
				3,
				listNumber,
				0,
				1,
				0,
				defaultValue,
				0.00,
				maxValue);
	}

	/**
	 * Six-bit FLOAT field at bit 0 with DoubleToInteger(20.0, 0.0) and a fixed range of 0 to 3.15.
	 * Only the default varies, and bits 6 and 7 of the same byte are left for create2bitInteger.
	 */
	private static ConfigurationParameter createMaxTimeFirstFirstSlatsParameter(String parameterName, int listNumber, double defaultValue) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new DoubleToInteger(20.0, 0.0),
				3,
				listNumber,
				0,
				0,
				6,
				defaultValue,
				0.00,
				3.15);
	}

	/**
	 * Chooses name and index byte from the two flags and returns a one-byte INTEGER field with
	 * IntegerToInteger and range 0 to 255; defaultValue is passed through as given.
	 */
	private static ConfigurationParameter createConditionValue(boolean highValue, boolean longPress
			, Integer defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		// long press parameters use the same index with the high bit set
		int indexByte=0x04;
		// Example: highValue and longPress both true give 0x04 + 0x01 + 0x80 = 0x85, named
		// LONG_COND_VALUE_HI; both false leave 0x04 with SHORT_COND_VALUE_LO.
		if(highValue) {
			indexByte+=0x01;
			if(longPress) {
				parameterName = "LONG_COND_VALUE_HI";
				indexByte += 0x80;
			}
			else {
				parameterName = "SHORT_COND_VALUE_HI";
			}
		}
		else {
			if(longPress) {
				parameterName = "LONG_COND_VALUE_LO";
				indexByte += 0x80;
			}
			else {
				parameterName = "SHORT_COND_VALUE_LO";
			}
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new IntegerToInteger(),
				3,
				indexByte,
				0,
				1,
				0,
				defaultValue,
				0,
				255);

	}

	/**
	 * Three-bit enumeration in bits 5 to 7 of indexByte, leaving bits 0 to 4 for createTimeFactor
	 * at the same byte; the bounds are the first and last name.
	 */
	private static ConfigurationParameter createTimeBase(String parameterName, int indexByte
			, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				5,
				0,
				3,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);

	}

	/**
	 * Five-bit INTEGER in bits 0 to 4 with IntegerToInteger and the fixed range 0 to 31, which is
	 * 2^5 − 1; it pairs with createTimeBase at the same index byte.
	 */
	private static ConfigurationParameter createTimeFactor(String parameterName, int indexByte, Integer defaultValue) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new IntegerToInteger(),
				3,
				indexByte,
				0,
				0,
				5,
				defaultValue,
				0,
				31);
	}

	/**
	 * Four-bit enumeration in bits 4 to 7, the upper half of the byte shared with createCtOn. The
	 * Integer default index is unboxed when used as an array index, so null throws
	 * NullPointerException.
	 */
	private static ConfigurationParameter createCtOff(String parameterName, int listNumber
			, String[] enumStringsCT, Integer defaultValueIndex) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStringsCT),
				3,
				listNumber,
				4,
				0,
				4,
				enumStringsCT[defaultValueIndex],
				enumStringsCT[0],
				enumStringsCT[enumStringsCT.length-1]);

	}

	/**
	 * Four-bit enumeration in bits 0 to 3, the lower half of the byte whose upper half createCtOff
	 * uses; default, min and max all come from enumStringsCT.
	 */
	private static ConfigurationParameter createCtOn(String parameterName, int listNumber
			, String[] enumStringsCT, Integer defaultValueIndex) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStringsCT),
				3,
				listNumber,
				0,
				0,
				4,
				enumStringsCT[defaultValueIndex],
				enumStringsCT[0],
				enumStringsCT[enumStringsCT.length-1]);
	}

	/**
	 * Derives name, index byte (0x0a or 0x8a) and bit from the two flags and returns a 1-bit
	 * enumeration bounded by the first and last name.
	 */
	private static ConfigurationParameter createTimeMode(boolean on, boolean longPress, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x0a;
		int indexBit;
		// ON takes bit 7 and OFF bit 6, so both modes of one press length share a byte; for
		// example, on=false with longPress=true yields LONG_OFF_TIME_MODE at 0x8a bit 6.
		if(on) {
			indexBit = 7;
			if(longPress) {
				parameterName = "LONG_ON_TIME_MODE";
				indexByte+=0x80;
			}
			else {
				parameterName = "SHORT_ON_TIME_MODE";
			}
		}
		else {
			indexBit=6;
			if(longPress) {
				parameterName = "LONG_OFF_TIME_MODE";
				indexByte+=0x80;
			}
			else {
				parameterName = "SHORT_OFF_TIME_MODE";
			}
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				indexBit,
				0,
				1,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Derives name, index byte and nibble from the two flags and returns a 4-bit enumeration
	 * bounded by the first and last name.
	 */
	private static ConfigurationParameter createOffdelayBlinkPeriod(boolean oldlevel, boolean longPress, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

		String parameterName;
		int indexBit;

		// 25 is 0x19, so the LONG entries land at 0x99; OLDLEVEL uses bit 4 and OFFDELAYLEVEL bit
		// 0, giving the upper and lower nibble.
		int indexByte=25;
		if(oldlevel) {
			indexBit = 4;
			if(longPress) {
				parameterName = "LONG_OFFDELAY_BLINK_PERIOD_OLDLEVEL";
				indexByte+=0x80;
			}
			else {
				parameterName = "SHORT_OFFDELAY_BLINK_PERIOD_OLDLEVEL";
			}
		}
		else {
			indexBit = 0;
			if(longPress) {
				parameterName = "LONG_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL";
				indexByte+=0x80;
			}
			else {
				parameterName = "SHORT_OFFDELAY_BLINK_PERIOD_OFFDELAYLEVEL";
			}
		}


		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				indexBit,
				0,
				4,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * One-bit BOOLEAN at bit 5 of byte 10 (0x0a), or of 0x8a for a long press, converted by
	 * BoolToInteger; defaultValue is passed through as given.
	 */
	private static ConfigurationParameter createMultiexecute(boolean longPress, Boolean defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=10;
		if(longPress) {
			parameterName = "LONG_MULTIEXECUTE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_MULTIEXECUTE";
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new BoolToInteger(),
				3,
				indexByte,
				5,
				0,
				1,
				defaultValue,
				false,
				true);
	}

	/**
	 * Four-bit enumeration in bits 0 to 3 of byte 10 (0x0a) or 0x8a, below the bits used by
	 * createTimeMode and createMultiexecute; the bounds are the first and last name.
	 */
	private static ConfigurationParameter createProfileActionType(boolean longPress, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=10;
		if(longPress) {
			parameterName = "LONG_PROFILE_ACTION_TYPE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_PROFILE_ACTION_TYPE";
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				0,
				0,
				4,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Same naming as createProfileActionType, but the field is one whole byte at a separate index
	 * instead of a nibble in byte 0x0a.
	 */
	private static ConfigurationParameter createProfileActionTypeExtended(boolean longPress, String[] enumStrings, int defaultValueIndex) throws NoSuchTypeConverterException {

		String parameterName;
		// 89 is 0x59; with the 0x80 offset the LONG entry lands at 0xd9.
		int indexByte=89;
		if(longPress) {
			parameterName = "LONG_PROFILE_ACTION_TYPE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_PROFILE_ACTION_TYPE";
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				0,
				1,
				0,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Four-bit jump-target enumeration in bits 4 to 7 of indexByte, converted from names alone;
	 * createJtOn uses bits 0 to 3 of the same byte.
	 */
	private static ConfigurationParameter createJtOff(String parameterName, int indexByte ,	 String[] enumStringsJT, Integer defaultValueIndex) throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStringsJT),
				3,
				indexByte,
				4,
				0,
				4,
				enumStringsJT[defaultValueIndex],
				enumStringsJT[0],
				enumStringsJT[enumStringsJT.length-1]);
	}

	/**
	 * Four-bit enumeration in bits 0 to 3; default, min and max all come from enumStringsJT, and a
	 * null default index throws on unboxing.
	 */
	private static ConfigurationParameter createJtOn(String parameterName, int indexByte , String[] enumStringsJT, Integer defaultValueIndex) throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStringsJT),
				3,
				indexByte,
				0,
				0,
				4,
				enumStringsJT[defaultValueIndex],
				enumStringsJT[0],
				enumStringsJT[enumStringsJT.length-1]);
	}

	/**
	 * Same nibble as the four-argument createJtOff, but also passes enumValuesJT to the converter,
	 * as the door lists with values 0, 2, 3, 5 and 8 require.
	 */
	private static ConfigurationParameter createJtOff(String parameterName, int listNumber ,	 String[] enumStringsJT, int[] enumValuesJT, Integer defaultValueIndex) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStringsJT, enumValuesJT),
				3,
				listNumber,
				4,
				0,
				4,
				enumStringsJT[defaultValueIndex],
				enumStringsJT[0],
				enumStringsJT[enumStringsJT.length-1]);
	}

	/**
	 * Lower-nibble counterpart of the five-argument createJtOff, passing enumValuesJT to the
	 * converter together with the names.
	 */
	private static ConfigurationParameter createJtOn(String parameterName, int listNumber ,	 String[] enumStringsJT, int[] enumValuesJT, Integer defaultValueIndex) throws NoSuchTypeConverterException {

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStringsJT, enumValuesJT),
				3,
				listNumber,
				0,
				0,
				4,
				enumStringsJT[defaultValueIndex],
				enumStringsJT[0],
				enumStringsJT[enumStringsJT.length-1]);
	}

	/**
	 * Four-bit enumeration in bits 0 to 3 of 0x29, or 0xa9 for a long press, bounded by the first
	 * and last name.
	 */
	private static ConfigurationParameter createControlModeRC(boolean longPress
			, String[] enumStrings, Integer defaultValueIndex) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x29;
		if(longPress) {
			parameterName = "LONG_CONTROL_MODE_RC";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_CONTROL_MODE_RC";
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				0,
				0,
				4,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Computes only the name and index byte (0x2a or 0xaa) and leaves the field itself to the
	 * shared temperature factory.
	 */
	private static ConfigurationParameter createTemperatureRC(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x2a;
		if(longPress) {
			parameterName = "LONG_TEMPERATURE_RC";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_TEMPERATURE_RC";
		}

		// Passes 5.0 and 30.0 with the constant 3 and the computed byte; the layout and converter
		// are whatever ClimateGeneralConfigurationParameterFactory.createTemperature builds.
		return ClimateGeneralConfigurationParameterFactory.createTemperature(
				parameterName, defaultValue, 5.0, 30.0, 3, indexByte);

	}

	/**
	 * Five-bit FLOAT in bits 0 to 4 of 0x2b/0xab, bounded -5 to 5, using a signed converter
	 * instead of DoubleToInteger.
	 */
	private static ConfigurationParameter createDeltaTemperature(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x2b;
		if(longPress) {
			parameterName = "LONG_DELTA_TEMPERATURE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_DELTA_TEMPERATURE";
		}

		// DoubleToSignedInteger receives 2, 0.0 and 5; the 5 matches the 5-bit width set for this
		// field.
		return new ConfigurationParameter(
				parameterName,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new DoubleToSignedInteger(2d ,0.0d, 5),
				3,
				indexByte,
				0,
				0,
				5,
				defaultValue,
				-5d,
				5d);

	}

	/**
	 * Three-way choice on a nullable Boolean: null yields the unprefixed name at 0x2d, true gives
	 * LONG_ at 0xad, and false gives SHORT_ at 0x2d.
	 */
	private static ConfigurationParameter createMinimalFloorTemperature(Boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x2d;
		// The null test must stay first, because the following else-if unboxes longPress and would
		// throw NullPointerException on null.
		if(longPress==null) {
			parameterName = "MINIMAL_FLOOR_TEMPERATURE";
		}
		else if(longPress) {
			parameterName = "LONG_MINIMAL_FLOOR_TEMPERATURE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_MINIMAL_FLOOR_TEMPERATURE";
		}

		return ClimateGeneralConfigurationParameterFactory.createTemperature(
				parameterName, defaultValue, 5d, 30.0d, 3, indexByte);

	}

	/**
	 * Five-bit enumeration starting at bit 3 of 0x2f, or 0xaf for a long press, sharing the byte
	 * with the 3-bit optical selection.
	 */
	private static ConfigurationParameter createSignalSelectionAcoustic(boolean longPress, String[] enumStrings
			, int defaultValueIndex) throws NoSuchTypeConverterException {

		// Name and byte start with the SHORT values and are overwritten only for a long press, so
		// no else branch is needed.
		String parameterName = "SHORT_SIGNAL_SELECTION_ACOUSTIC";
		int indexByte=0x2f;
		if(longPress) {
			parameterName = "LONG_SIGNAL_SELECTION_ACOUSTIC";
			indexByte+=0x80;
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				3,
				0,
				5,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Three-bit enumeration in bits 0 to 2 of 0x2f/0xaf, the part below the acoustic field; it
	 * sets name and byte the same way as the acoustic helper.
	 */
	private static ConfigurationParameter createSignalSelectionOptical(boolean longPress, String[] enumStrings
			, int defaultValueIndex) throws NoSuchTypeConverterException {

		String parameterName = "SHORT_SIGNAL_SELECTION_OPTICAL";
		int indexByte=0x2f;
		if(longPress) {
			parameterName = "LONG_SIGNAL_SELECTION_OPTICAL";
			indexByte+=0x80;
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new StringEnumToInteger(enumStrings),
				3,
				indexByte,
				0,
				0,
				3,
				enumStrings[defaultValueIndex],
				enumStrings[0],
				enumStrings[enumStrings.length-1]);
	}

	/**
	 * Picks byte 0x30 or 0xb0 and delegates to createTemperature with the extra arguments 5 and
	 * 30.
	 */
	private static ConfigurationParameter createEcoHeatingTemperature(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x30;
		if(longPress) {
			parameterName = "LONG_ECO_HEATING_TEMPERATURE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_ECO_HEATING_TEMPERATURE";
		}

		return ClimateGeneralConfigurationParameterFactory.createTemperature(
				parameterName, defaultValue, 5d, 30d, 3, indexByte);

	}

	/**
	 * Same as the eco heating helper, at byte 0x31 or 0xb1.
	 */
	private static ConfigurationParameter createEcoCoolingTemperature(boolean longPress, Double defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x31;
		if(longPress) {
			parameterName = "LONG_ECO_COOLING_TEMPERATURE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_ECO_COOLING_TEMPERATURE";
		}

		return ClimateGeneralConfigurationParameterFactory.createTemperature(
				parameterName, defaultValue, 5.0, 30.0, 3, indexByte);

	}

	/**
	 * Seven-bit INTEGER in bits 0 to 6 with range 40 to 80 and no converter; bit 7 of the same
	 * byte holds the humidity disable flag.
	 */
	private static ConfigurationParameter createHumidityLimitValue(Boolean longPress, Integer defaultValue) throws NoSuchTypeConverterException {

		String parameterName;
		int indexByte=0x32;
		// null yields HUMIDITY_LIMIT_VALUE at 0x32, true yields PRE_HUMIDITY_LIMIT_VALUE at 0xb2,
		// and false yields SHORT_ at 0x32; the null test comes first for the same unboxing reason
		// as in createMinimalFloorTemperature.
		if(longPress==null) {
			parameterName = "HUMIDITY_LIMIT_VALUE";
		}
		else if(longPress) {
			parameterName = "PRE_HUMIDITY_LIMIT_VALUE";
			indexByte+=0x80;
		}
		else {
			parameterName = "SHORT_HUMIDITY_LIMIT_VALUE";
		}

		return new ConfigurationParameter(
				parameterName,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				null,
				3,
				indexByte,
				0,
				0,
				7,
				defaultValue,
				40,
				80);

	}

	/**
	 * One-byte INTEGER converted by IntegerToInteger(0.02, 0.0), with the range fixed at 0 through
	 * 10000 whatever name is passed.
	 */
	private static ConfigurationParameter createDimStepColorTemperature (String name, int listNumber
			, int defaultValue) throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				name,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new IntegerToInteger(0.02, 0.0),
				3,
				listNumber,
				0,
				1,
				0,
				defaultValue,
				0,
				10000);

	}

	/**
	 * One-byte INTEGER at bit 0 with no converter and caller-chosen default and bounds;
	 * fillParameterList uses it only for the hue step.
	 */
	private static ConfigurationParameter create8bitInteger(String name
			, int listNumber, int defaultValue, int minValue, int maxValue) throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				name,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				null,
				3,
				listNumber,
				0,
				1,
				0,
				defaultValue,
				minValue,
				maxValue);


	}

	/**
	 * INTEGER spanning one byte plus one bit from bitIndex, with no converter and caller-chosen
	 * bounds; 9 bits hold up to 511, enough for the 361 the hue entries use.
	 */
	private static ConfigurationParameter create9bitInteger(String name
			, int listNumber, int bitIndex, int defaultValue, int minValue, int maxValue)
					throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				name,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				null,
				3,
				listNumber,
				bitIndex,
				1,
				1,
				defaultValue,
				minValue,
				maxValue);


	}

	/**
	 * Two-bit INTEGER at bitIndex with no converter; two bits allow codes 0 to 3, the range its
	 * only caller passes.
	 */
	private static ConfigurationParameter create2bitInteger(String name
			, int listNumber, int bitIndex, int defaultValue, int minValue, int maxValue)
					throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				name,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				null,
				3,
				listNumber,
				bitIndex,
				0,
				2,
				defaultValue,
				minValue,
				maxValue);


	}

	/**
	 * One-byte INTEGER with IntegerToInteger(0.02, 0.0) and caller-chosen default and bounds,
	 * whereas createDimStepColorTemperature fixes its bounds at 0 and 10000.
	 */
	private static ConfigurationParameter create8bitColorTemperature (String name
			, int listNumber, int defaultValue, int minValue, int maxValue)
					throws NoSuchTypeConverterException {

				return new ConfigurationParameter(
				name,
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				getRWIOOperations(),
				new IntegerToInteger(0.02, 0.0),
				3,
				listNumber,
				0,
				1,
				0,
				defaultValue,
				minValue,
				maxValue);


	}
}
