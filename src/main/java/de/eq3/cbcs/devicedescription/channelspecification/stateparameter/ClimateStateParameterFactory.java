package de.eq3.cbcs.devicedescription.channelspecification.stateparameter;

import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.channelspecification.StateParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DateStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Factory that creates parameters of type "STATE" for Climate Channel devices.
 * 
 */
public class ClimateStateParameterFactory extends AbstractParameterFactory {

	/**
	 * This method fills the complete Map stateParameterList with State
	 * parameters.
	 * 
	 * @throws NoSuchTypeConverterException
	 */
	public static void fillStateParameterList(
			final HashMap<ParameterMapKey, StateParameter> stateParameterList)
			throws NoSuchTypeConverterException {

		// Entries are put one after another, so if any factory call throws
		// NoSuchTypeConverterException the map keeps the entries already added and none of the
		// later ones.
		stateParameterList.put(new ParameterMapKey("ACTUAL_TEMPERATURE",
				"default"), createReadOnlyTemperature("ACTUAL_TEMPERATURE"));

		stateParameterList.put(new ParameterMapKey("HUMIDITY", "default"),
				createHumidity());

		stateParameterList.put(new ParameterMapKey("FROST_PROTECTION",
				"default"), StateParameterFactory
				.createReadEventBooleanIntegerParameter("FROST_PROTECTION"));

		stateParameterList.put(new ParameterMapKey("WINDOW_STATE", "default"),
				createWindowStateParameter());

		stateParameterList.put(new ParameterMapKey("BOOST_MODE", "default"),
				createBoostModeParameter());

		stateParameterList.put(new ParameterMapKey("BOOST_TIME", "default"),
				createBoostTimeParameter());

		stateParameterList.put(new ParameterMapKey("QUICK_VETO_TIME",
				"default"), createQuickVetoTimeParameter());

		stateParameterList.put(new ParameterMapKey("SWITCH_POINT_OCCURED",
				"default"), StateParameterFactory
				.createReadEventBooleanIntegerParameter("SWITCH_POINT_OCCURED"));

		stateParameterList.put(new ParameterMapKey("PARTY_MODE", "default"),
				StateParameterFactory
						.createReadEventBooleanIntegerParameter("PARTY_MODE"));

		// VALVE_STATE is registered twice under different variant keys; the "default" entry asks
		// ValveState.getNames for the set with error position and "ErrorCode" for the set without.
		stateParameterList.put(new ParameterMapKey("VALVE_STATE", "default"),
				createValveStateParameter(true));

		stateParameterList.put(new ParameterMapKey("VALVE_STATE", "ErrorCode"),
				createValveStateParameter(false));

		// SET_POINT_MODE and SET_POINT_TEMPERATURE each exist as a "READ_ONLY" variant without
		// WRITE and as a writable "default" variant with the same value range.
		stateParameterList.put(new ParameterMapKey("SET_POINT_MODE",
				"READ_ONLY"), createSetPointModeReadOnlyParameter());

		stateParameterList.put(new ParameterMapKey("SET_POINT_TEMPERATURE",
				"READ_ONLY"), createSetPointTemperatureReadOnlyParameter());

		stateParameterList.put(new ParameterMapKey("SET_POINT_MODE", "default"),
				createSetPointModeParameter());

		stateParameterList.put(new ParameterMapKey("SET_POINT_TEMPERATURE",
				"default"), createSetPointTemperatureParameter());

		// The same ACTIVE_PROFILE parameter is built with a maximum of 3 for "default" and 6 for
		// "wth2"; everything else is identical.
		stateParameterList.put(new ParameterMapKey("ACTIVE_PROFILE", "default"),
				createActiveProfileParameter(3));

		stateParameterList.put(new ParameterMapKey("ACTIVE_PROFILE", "wth2"),
				createActiveProfileParameter(6));

		stateParameterList.put(
				new ParameterMapKey("DURATION_VALUE", "set_point"),
				createDurationValueParameter());

		// Passing true selects the three-entry unit list S, M, H.
		stateParameterList.put(
				new ParameterMapKey("DURATION_UNIT", "set_point"),
				createDurationUnitParameter(true));

		stateParameterList.put(
				new ParameterMapKey("VALVE_ADAPTION", "default"),
				createValveAdaptionParameter());

		stateParameterList.put(new ParameterMapKey("CONTROL_MODE", "default"),
				createControlModeParameter());

		stateParameterList.put(new ParameterMapKey(
				"CONTROL_DIFFERENTIAL_TEMPERATURE", "default"),
				createControlDifferentialTemperatureParameter());

		stateParameterList
				.put(new ParameterMapKey("PARTY_TIME_START", "default"),
						createPartyTimeParameter("PARTY_TIME_START",
								(byte) 0));

		stateParameterList
				.put(new ParameterMapKey("PARTY_TIME_END", "default"),
						createPartyTimeParameter("PARTY_TIME_END",
								(byte) 1));

		stateParameterList.put(new ParameterMapKey(
				"PARTY_SET_POINT_TEMPERATURE", "default"),
				createPartySetPointTemperatureParameter());

		stateParameterList.put(new ParameterMapKey("HEATING_COOLING", "default"),
				createHeatingCoolingParameter());

		stateParameterList.put(new ParameterMapKey("SYSTEM_OPERATION_MODE_OFF", "default"),
				createSystemOperationModeOffParameter());

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for ACTUAL_TEMPERATURE.
	 * 
	 * @param name
	 *            The name of the {@link StateParameter}
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createReadOnlyTemperature(
			final String name) throws NoSuchTypeConverterException {

		// Compound assignment casts the combined flags back to byte, which is why no explicit cast
		// is needed; the same pattern builds the flags in every factory below.
		byte ops = IOOperations.READ;
		ops |= IOOperations.EVENT;

		// The bounds are the signed 16-bit limits divided by ten, -3276.8 to 3276.7; the 10.0
		// divisor keeps the tenth, where integer division would give -3276 and 3276.
		return new StateParameter(name,
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToSignedInteger(10, 0, 16),
				0.0, -32768 / 10.0, 32767 / 10.0
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for HUMIDITY.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createHumidity() throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.EVENT;

		// No converter is given, unlike the float parameters; the value is an integer from 0 to
		// 100 with default 0.
		return new StateParameter("HUMIDITY",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				0, 0, 100
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for VALVE_STATE.
	 * 
	 * @param supportsErrorPosition
	 *            Passed on to {@link ValveState#getNames} to select the enum names
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createValveStateParameter(final boolean supportsErrorPosition)
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.READ;
		ops |= IOOperations.EVENT;

		final String[] enumStrings = ValveState
				.getNames(supportsErrorPosition);

		return new StateParameter("VALVE_STATE",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0], enumStrings[0], enumStrings[enumStrings.length - 1]
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for VALVE_ADAPTION.
	 *
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createValveAdaptionParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.WRITE;
		ops |= IOOperations.READ;
		ops |= IOOperations.EVENT;

		// Boolean parameters pass false as default and minimum and true as maximum.
		return new StateParameter("VALVE_ADAPTION",
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				false, false, true,
				(byte)-128,
				(byte)3,
				(byte)0
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the WINDOW_STATE.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createWindowStateParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.WRITE;
		ops |= IOOperations.READ;
		ops |= IOOperations.EVENT;

		final String[] enumStrings = { "CLOSED", "OPEN" };

		// The converter maps names by position in enumStrings, and the default, minimum and
		// maximum are given as those names.
		return new StateParameter("WINDOW_STATE",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				"CLOSED", "CLOSED", "OPEN",
				(byte)-128,
				(byte)2,
				(byte)0
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the BOOST Mode.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createBoostModeParameter()
			throws NoSuchTypeConverterException {

		// BOOST_MODE can be written and reports events but has no READ flag.
		byte ops = IOOperations.EVENT;
		ops |= IOOperations.WRITE;

		return new StateParameter("BOOST_MODE",
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				false, false, true,
				(byte)-128,
				(byte)1,
				(byte)0
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the BOOST Time.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createBoostTimeParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.EVENT;
		ops |= IOOperations.READ;

		// BOOST_TIME and QUICK_VETO_TIME share the same read-only range 0 to 2048.
		return new StateParameter("BOOST_TIME",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				0, 0, 2048
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the QUICK_VETO_TIME.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createQuickVetoTimeParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.EVENT;
		ops |= IOOperations.READ;

		return new StateParameter("QUICK_VETO_TIME",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				0, 0, 2048
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the ACTIVE_PROFILE.
	 * 
	 * @param max
	 *            The maximal allowed value.
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createActiveProfileParameter(final int max)
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.WRITE;
		ops |= IOOperations.READ;
		ops |= IOOperations.EVENT;

		// Default and minimum are both 1, the maximum comes from the caller.
		return new StateParameter("ACTIVE_PROFILE",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new IntegerToInteger(1, -1),
				1, 1, max,
				(byte)-128,
				(byte)0,
				(byte)5
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the SET_POINT_MODE In READ_ONLY Mode.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createSetPointModeReadOnlyParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.EVENT;
		ops |= IOOperations.READ;

		return new StateParameter("SET_POINT_MODE",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				0, 0, 3
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the SET_POINT_TEMPERATURE In READ_ONLY Mode.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createSetPointTemperatureReadOnlyParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.EVENT;
		ops |= IOOperations.READ;

		// The range 4.5 to 30.5 and the DoubleToInteger(2, 0) converter are shared with the
		// writable variant and PARTY_SET_POINT_TEMPERATURE; keep them in step when changing one.
		return new StateParameter("SET_POINT_TEMPERATURE",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(2, 0),
				4.5, 4.5, 30.5
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the SET_POINT_MODE.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createSetPointModeParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.WRITE;
		ops |= IOOperations.EVENT;
		ops |= IOOperations.READ;

		return new StateParameter("SET_POINT_MODE",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				0, 0, 3,
				(byte)-128,
				(byte)0,
				(byte)2
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the SET_POINT_TEMPERATURE.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createSetPointTemperatureParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.WRITE;
		ops |= IOOperations.EVENT;
		ops |= IOOperations.READ;

		return new StateParameter("SET_POINT_TEMPERATURE",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(2, 0),
				4.5, 4.5, 30.5,
				(byte)-128,
				(byte)1,
				(byte)2
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the PARTY_SET_POINT_TEMPERATURE.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createPartySetPointTemperatureParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.EVENT;
		ops |= IOOperations.READ;

		return new StateParameter("PARTY_SET_POINT_TEMPERATURE",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(2, 0),
				4.5, 4.5, 30.5
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the CONTROL_MODE.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createControlModeParameter()
			throws NoSuchTypeConverterException {

		// CONTROL_MODE is write-only: no READ or EVENT flag, so it is only sent, never reported
		// back.
		byte ops = IOOperations.WRITE;

		return new StateParameter("CONTROL_MODE",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				0, 0, 3,
				(byte)-128,
				(byte)0,
				(byte)4
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the CONTROL_DIFFERENTIAL_TEMPERATURE.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createControlDifferentialTemperatureParameter()
			throws NoSuchTypeConverterException {

		// Write-only as well; unlike the set point temperatures the range is symmetric around the
		// default 0.0.
		byte ops = IOOperations.WRITE;

		return new StateParameter("CONTROL_DIFFERENTIAL_TEMPERATURE",
				LogicalType.FLOAT,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DoubleToInteger(2, 0),
				0.0, -10.0, 10.0,
				(byte)-128,
				(byte)1,
				(byte)4
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the DURATION_VALUE.
	 * 
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createDurationValueParameter()
			throws NoSuchTypeConverterException {

		// Write-only; the value is paired with DURATION_UNIT under the "set_point" variant.
		byte ops = IOOperations.WRITE;

		return new StateParameter("DURATION_VALUE",
				LogicalType.INTEGER,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				0, 0, 16343,
				(byte)-128,
				(byte)1,
				(byte)1
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the DURATION_UNIT.
	 * 
	 * @param oldEnumFormat
	 *            Is the old format with 3 entries used?
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createDurationUnitParameter(
			final boolean oldEnumFormat)
					throws NoSuchTypeConverterException {

		// All DURATION_UNIT variants are write-only.
		byte ops = IOOperations.WRITE;

		if (oldEnumFormat) {

			final String[] enumStrings = { "S", "M", "H" };

			return new StateParameter("DURATION_UNIT",
					LogicalType.ENUM,
					PhysicalType.INTEGER,
					new IOOperations(ops),
					new StringEnumToInteger(enumStrings),
					"S", "S", enumStrings[2],
					(byte)-128,
					(byte)0,
					(byte)1
			);

		} else {

			final String[] enumStrings = { "S", "M", "H", "10MS" };

			return new StateParameter("DURATION_UNIT",
					LogicalType.ENUM,
					PhysicalType.INTEGER,
					new IOOperations(ops),
					new StringEnumToInteger(enumStrings),
					"S", "S", enumStrings[3],
					(byte)-128,
					(byte)0,
					(byte)1
			);

		}
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the PARTY_TIME_START or PARTY_TIME_END.
	 * 
	 * @param name
	 *            The name of the {@link StateParameter}
	 * @param dataIndex
	 *            The data index of the {@link StateParameter}
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createPartyTimeParameter(final String name,
			final byte dataIndex)
					throws NoSuchTypeConverterException {

		byte ops = IOOperations.WRITE;
		ops |= IOOperations.EVENT;
		ops |= IOOperations.READ;

		// PARTY_TIME_START and PARTY_TIME_END differ only in name and dataIndex, 0 for start and 1
		// for end.
		return new StateParameter(name,
				LogicalType.STRING,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new DateStringToInteger(),
				"2000_01_01 00:00",
				"2000_01_01 00:00",
				"2255_12_31 23:55",
				(byte)-128,
				dataIndex,
				(byte)3
		);
	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the HEATING_COOLING.
	 *
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createHeatingCoolingParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.WRITE;
		ops |= IOOperations.EVENT;
		ops |= IOOperations.READ;

		final String[] enumStrings = { "HEATING", "COOLING" };

		// Default and minimum are HEATING and maximum COOLING, taken from the array by position.
		return new StateParameter("HEATING_COOLING",
				LogicalType.ENUM,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				new StringEnumToInteger(enumStrings),
				enumStrings[0], enumStrings[0], enumStrings[1],
				(byte)-124,
				(byte)0,
				(byte)0
		);

	}

	/**
	 * Creates the {@link de.eq3.cbcs.devicedescription.StateParameter
	 * StateParameter} for the SYSTEM_OPERATION_MODE_OFF.
	 *
	 * @return The created {@link StateParameter}
	 * @throws NoSuchTypeConverterException
	 */
	private static StateParameter createSystemOperationModeOffParameter()
			throws NoSuchTypeConverterException {

		byte ops = IOOperations.EVENT;
		ops |= IOOperations.WRITE;
		ops |= IOOperations.READ;

		// The flags are the same three as for the writable parameters, only combined in a
		// different order; the order has no effect on the result.
		return new StateParameter("SYSTEM_OPERATION_MODE_OFF",
				LogicalType.BOOLEAN,
				PhysicalType.INTEGER,
				new IOOperations(ops),
				null,
				false, false, true,
				(byte)-128,
				(byte)0,
				(byte)0
		);
	}
}
