/*
 * Adds the five configuration parameters of a tile to a caller-supplied map, each keyed by its own
 * name: BASE_IMAGE as a 16-bit integer on list 1, two enumerations on list 3, and two Unicode
 * texts. The private helpers fix the shared constructor arguments, namely read/write access from
 * getRWIOOperations, PhysicalType.INTEGER and 0x24. As a result, each entry differs only in name,
 * list number, bit layout, converter and values.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.UnicodeStringToInteger;

import java.util.HashMap;

public class TileConfigurationParameterFactory extends AbstractParameterFactory {

	/**
	 * Enumeration names for CONTROL_INTERPRETATION: CLOUD_LOGIC is paired with 0 and CCU_LOGIC
	 * with 1.
	 */
	public static final String CCU_LOGIC = "CCU_LOGIC";
	public static final String CLOUD_LOGIC = "CLOUD_LOGIC";
	
	public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) throws NoSuchTypeConverterException {
		configurationParameterList.put(new ParameterMapKey("BASE_IMAGE"), create16bitInteger("BASE_IMAGE",1, 0, 0, 0xffff));
		
		String[] controlLogicEnumString = new String[] { CLOUD_LOGIC, CCU_LOGIC };
		int[] controlLogicEnumValues = new int[] { 0, 1 };
		// Uses bitIndex 4 and bitLength 1 on list 3, and defaults to index 0, which is
		// CLOUD_LOGIC.
		configurationParameterList.put(new ParameterMapKey("CONTROL_INTERPRETATION"), createEnumeration("CONTROL_INTERPRETATION", 3, 4, 1, controlLogicEnumString, controlLogicEnumValues, 0));
		
		String[] controlRepresentationEnumString = ControlRepresentation.getNames();
		int[] controlRepresentationEnumValues = new int[] { 0, 1, 2, 3 };
		// Uses bitIndex 0 and bitLength 4 on the same list. Values 0..3 pair by position with the
		// names from ControlRepresentation.getNames().
		configurationParameterList.put(new ParameterMapKey("CONTROL_REPRESENTATION"), createEnumeration("CONTROL_REPRESENTATION", 3, 0, 4, controlRepresentationEnumString, controlRepresentationEnumValues, 0));
		
		configurationParameterList.put(new ParameterMapKey("MAIN_TEXT"), createUnicodeText("MAIN_TEXT", 4, ""));
		configurationParameterList.put(new ParameterMapKey("SUB_TEXT"), createUnicodeText("SUB_TEXT", 20, ""));
	}
	
	private static ConfigurationParameter create16bitInteger(String name, int listNumber, int defaultValue, int minValue, int maxValue) throws NoSuchTypeConverterException  {
		return new ConfigurationParameter(name, LogicalType.INTEGER, PhysicalType.INTEGER, getRWIOOperations(), null, 0x24, listNumber, 0, 2, 0, defaultValue, minValue, maxValue);
	}
	
	/**
	 * bitLength is split into whole bytes and leftover bits, so 4 gives 0 and 4, and 12 would give
	 * 1 and 4. The default is the name at defaultValueIndex, followed by the first and the last
	 * name.
	 */
	private static ConfigurationParameter createEnumeration(final String parameterName, final int listNumber, final int bitIndex, final int bitLength, final String[] enumStrings, final int[] enumValues, final int defaultValueIndex) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER, getRWIOOperations(), new StringEnumToInteger(enumStrings, enumValues), 0x24, listNumber, bitIndex, bitLength / 8, bitLength % 8, enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
	}

	/**
	 * Every text uses UnicodeStringToInteger(16) and the pattern "[U+00-U+FF]{16}". MAIN_TEXT goes
	 * on list 4 and SUB_TEXT on list 20, both with an empty default.
	 */
	private static ConfigurationParameter createUnicodeText(String parameterName, int listNumber, String defaultValue) throws NoSuchTypeConverterException {
		return new ConfigurationParameter(parameterName, LogicalType.STRING, PhysicalType.INTEGER, getRWIOOperations(), new UnicodeStringToInteger(16), 0x24, listNumber, 0, 16, 0, defaultValue, "", "[U+00-U+FF]{16}");
	}
}
