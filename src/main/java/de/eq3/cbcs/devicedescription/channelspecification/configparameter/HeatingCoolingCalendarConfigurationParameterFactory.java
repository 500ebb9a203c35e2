/*
 * Builds and caches the configuration parameters of numbered heating/cooling week programs. Each
 * program has 7 days of 13 switching slots, and each slot has a temperature parameter and an
 * end-time parameter, all keyed with the second key part "heating_cooling". getParameterMap and
 * getParameterMapKeys read a "count" entry and pass it to getCalendarConfigurationParameters. That
 * method extends the static paramsets cache up to that many programs and merges programs 1..count
 * into a new map. fillParameterList copies every program cached so far, so it sees nothing until a
 * count-based request has filled the cache.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.IGeneratedParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeatingCoolingCalendarConfigurationParameterFactory
		extends AbstractParameterFactory
		implements IGeneratedParameterFactory<ConfigurationParameter> {
	
	private static IEQ3Logger log = EQ3LoggerFactory.getLogger(HeatingCoolingCalendarConfigurationParameterFactory.class);

	/**
	 * Shared by all instances. Element i holds the parameters of program i+1, and the list only
	 * grows, so a later, smaller count reuses existing entries.
	 */
	private static List<HashMap<ParameterMapKey, ConfigurationParameter>> paramsets = new ArrayList<HashMap<ParameterMapKey, ConfigurationParameter>>(6);

	private static HashMap<ParameterMapKey, ConfigurationParameter> getCalendarConfigurationParameters(final int calendarConfigrationParameterSetcount) {
		HashMap<ParameterMapKey, ConfigurationParameter> result = new HashMap<ParameterMapKey, ConfigurationParameter>();
		
		// Only missing programs are built. For example, with 2 programs cached and count 4,
		// programs 3 and 4 are created and appended in order.
		if (calendarConfigrationParameterSetcount > paramsets.size()) {
			try {
				for (int i = paramsets.size(); i < calendarConfigrationParameterSetcount; i++) {
					final HashMap<ParameterMapKey, ConfigurationParameter> map = createWeekProgram(i + 1);
					paramsets.add(map);
				}
			} catch (NoSuchTypeConverterException e) {
				if (log.isTraceEnabled()) {
					log.trace("Caught exception while creating configuration parameters.", e);
				}
			}
		}
		
		// The result is a fresh map, but its parameter objects are the cached ones, so every
		// caller shares them. A count of zero or less skips both loops and returns an empty map.
		for (int i = 0; i < calendarConfigrationParameterSetcount; i++) {
			result.putAll(paramsets.get(i));
		}
		
		return result;
	}

	/**
	 * Turns the 182 names of one program into 91 temperature/end-time pairs, each pair taking its
	 * defaults from getDefaultValues.
	 */
	private static HashMap<ParameterMapKey, ConfigurationParameter> createWeekProgram(final int nr) throws NoSuchTypeConverterException {
		HashMap<ParameterMapKey, ConfigurationParameter> params = new HashMap<ParameterMapKey, ConfigurationParameter>();
		List<String> weekProgramParameterNames = HeatingCoolingCalendarConfigurationParameterFactory.createWeekProgramParameterNames(nr);
		
		// The names alternate TEMPERATURE then ENDTIME for each slot, so stepping by two pairs the
		// temperature at index with its end time at index+1.
		for (int index = 0; index + 1 < weekProgramParameterNames.size(); index += 2) {
			// Defaults are looked up once per pair using the temperature name. Only the weekday
			// and slot suffix in it matter, so the end-time parameter of the same slot gets the
			// matching value.
			final ClimateCalendarDefaultValuePair defaultValues = getDefaultValues(nr, weekProgramParameterNames.get(index));
			final ParameterMapKey paramMapKeyTemperature = new ParameterMapKey(weekProgramParameterNames.get(index), "heating_cooling");
			final ParameterMapKey paramMapKeyEndTime = new ParameterMapKey(weekProgramParameterNames.get(index + 1), "heating_cooling");
			// The temperature is a FLOAT logical value; after its default it passes 5.0 and 30.0.
			// The end time below is an INTEGER with 5 and 1440.
			final ConfigurationParameter configParamTemperature = new ConfigurationParameter(
				weekProgramParameterNames.get(index), LogicalType.FLOAT,
				PhysicalType.INTEGER, new IOOperations(RW),
				new DoubleToInteger(2.0, 0.0), nr + 3, index + 1, 1, 0, 6,
				defaultValues.getTemperature(), 5.0, 30.0
			);
			final ConfigurationParameter configParamEndTime = new ConfigurationParameter(
				weekProgramParameterNames.get(index + 1), LogicalType.INTEGER,
				PhysicalType.INTEGER, new IOOperations(RW),
				new IntegerToInteger(0.2, 0.0), nr + 3, index + 1, 0, 1, 1,
				defaultValues.getEndTime(), 5, 1440
			);
			params.put(paramMapKeyTemperature, configParamTemperature);
			params.put(paramMapKeyEndTime, configParamEndTime);
		}
		return params;
	}

	/**
	 * Every slot starts at 17.0 until 1440 (24 × 60), and only the listed slots override either
	 * value. Program numbers outside 1..6, and any slot not listed, keep these. The suffix checks
	 * compare the whole ending, so "_11" or "_12" never match "_1" or "_2".
	 */
	private static ClimateCalendarDefaultValuePair getDefaultValues(
			final int nr, final String paramName) {
		int endTime = 24 * 60;
		double temperature = 17.0;
		
		switch (nr) {
			// Example: P1_TEMPERATURE_MONDAY_2 is weekday slot 2, giving 21 until 540 (9 × 60).
			// The weekend slot 2 gives 21 until 1320 instead.
			case 1:
				if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
					if (paramName.endsWith("_1")) {
						endTime = 6 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 22 * 60;
					}
				} else {
					if (paramName.endsWith("_1")) {
						endTime = 6 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 9 * 60;
					} else if (paramName.endsWith("_3")) {
						endTime = 17 * 60;
					} else if (paramName.endsWith("_4")) {
						temperature = 21;
						endTime = 22 * 60;
					}
				}
				break;
			// Program 2 alternates 19 and 21. Weekdays have five slots ending at 300, 480, 900,
			// 1320 and 1440, and weekends have three ending at 360, 1380 and 1440.
			case 2:
				if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
					if (paramName.endsWith("_1")) {
						temperature = 19;
						endTime = 6 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 23 * 60;
					} else if (paramName.endsWith("_3")) {
						temperature = 19;
					}
				} else {
					if (paramName.endsWith("_1")) {
						temperature = 19;
						endTime = 5 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 8 * 60;
					} else if (paramName.endsWith("_3")) {
						temperature = 19;
						endTime = 15 * 60;
					} else if (paramName.endsWith("_4")) {
						temperature = 21;
						endTime = 22 * 60;
					} else if (paramName.endsWith("_5")) {
						temperature = 19;
					}
				}
				break;
			// Programs 3 and 6 ignore the weekday: 17 until 360, then 21 until 1320, then 17 until
			// 1440.
			case 3:
				if (paramName.endsWith("_1")) {
					endTime = 6 * 60;
				} else if (paramName.endsWith("_2")) {
					temperature = 21;
					endTime = 22 * 60;
				}
				break;
			// Program 4 repeats program 1's values exactly.
			case 4:
				if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
					if (paramName.endsWith("_1")) {
						endTime = 6 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 22 * 60;
					}
				} else {
					if (paramName.endsWith("_1")) {
						endTime = 6 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 9 * 60;
					} else if (paramName.endsWith("_3")) {
						endTime = 17 * 60;
					} else if (paramName.endsWith("_4")) {
						temperature = 21;
						endTime = 22 * 60;
					}
				}
				break;
			// Program 5 has program 2's layout, with 23 in place of 19.
			case 5:
				if (paramName.contains("SATURDAY") || paramName.contains("SUNDAY")) {
					if (paramName.endsWith("_1")) {
						temperature = 23;
						endTime = 6 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 23 * 60;
					} else if (paramName.endsWith("_3")) {
						temperature = 23;
					}
				} else {
					if (paramName.endsWith("_1")) {
						temperature = 23;
						endTime = 5 * 60;
					} else if (paramName.endsWith("_2")) {
						temperature = 21;
						endTime = 8 * 60;
					} else if (paramName.endsWith("_3")) {
						temperature = 23;
						endTime = 15 * 60;
					} else if (paramName.endsWith("_4")) {
						temperature = 21;
						endTime = 22 * 60;
					} else if (paramName.endsWith("_5")) {
						temperature = 23;
					}
				}
				break;
			case 6:
				if (paramName.endsWith("_1")) {
					endTime = 6 * 60;
				} else if (paramName.endsWith("_2")) {
					temperature = 21;
					endTime = 22 * 60;
				}
				break;
		}
		
		return new ClimateCalendarDefaultValuePair(temperature, endTime);
	}

	/**
	 * Produces 182 names for one program, starting with Saturday. Each slot adds
	 * "P<n>_TEMPERATURE_<DAY>_<slot>" and then "P<n>_ENDTIME_<DAY>_<slot>", which is the order
	 * createWeekProgram's pairing relies on.
	 */
	private static List<String> createWeekProgramParameterNames(final int weekProgramNumber) {
		final ArrayList<String> weekProgramNames = new ArrayList<String>();
		final String[] weekDays = {"SATURDAY", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"};
		final String[] parameterTypeNames = {"TEMPERATURE", "ENDTIME"};
		
		for (String weekDay : weekDays) {
			for (int switchingTimeNumber = 1; switchingTimeNumber <= 13; switchingTimeNumber++) {
				for (String parameterTypeName : parameterTypeNames) {
					// A capacity of 27 fits the longest name for a one-digit program,
					// P1_TEMPERATURE_WEDNESDAY_13. Longer names just make the builder grow.
					final StringBuilder stringBuilderParameterName = new StringBuilder(27);
					
					stringBuilderParameterName.append('P');
					stringBuilderParameterName.append(weekProgramNumber);
					stringBuilderParameterName.append('_');
					stringBuilderParameterName.append(parameterTypeName);
					stringBuilderParameterName.append('_');
					stringBuilderParameterName.append(weekDay);
					stringBuilderParameterName.append('_');
					stringBuilderParameterName.append(switchingTimeNumber);
					
					final String parameterName = stringBuilderParameterName.toString();
					weekProgramNames.add(parameterName);
				}
			}
		}
		
		return weekProgramNames;
	}

	
	/**
	 * Expects "count" as an Integer. A missing key, a null or non-Integer value, or any exception
	 * while building returns an empty map instead.
	 */
	@Override
	public HashMap<ParameterMapKey, ConfigurationParameter> getParameterMap(final Map<String, Object> params) {
		if (params.containsKey("count")) {
			try {
				int count = ((Integer)params.get("count")).intValue();
				
				final HashMap<ParameterMapKey, ConfigurationParameter> map = HeatingCoolingCalendarConfigurationParameterFactory.getCalendarConfigurationParameters(count);
				return map;
			} catch (Exception e) {
			}
		}
			
		return new HashMap<ParameterMapKey, ConfigurationParameter>(0);
	}

	/**
	 * Handles count the same way as getParameterMap. The keys come from a HashMap's key set, so
	 * their order is not defined.
	 */
	@Override
	public List<ParameterMapKey> getParameterMapKeys( final Map<String, Object> params) {
		if (params.containsKey("count")) {
			try {
				final int count = ((Integer)params.get("count")).intValue();
				final HashMap<ParameterMapKey, ConfigurationParameter> map = HeatingCoolingCalendarConfigurationParameterFactory.getCalendarConfigurationParameters(count);
				
				return new ArrayList<ParameterMapKey>(map.keySet());
			} catch (Exception e) {
			}
		}
		
		return new ArrayList<ParameterMapKey>(0);
	}
	
	/**
	 * Adds the parameters of all week programs created so far to the given list.
	 * 
	 * @param configurationParameterList
	 */
	public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList) {
		// Only logs. The loop below still runs and simply adds nothing when no program has been
		// cached.
		if (paramsets.isEmpty() && log.isDebugEnabled()) {
			log.debug("Wrong initialization order. Channel types must be initialized before parameter creation.");
		}
		
		for (HashMap<ParameterMapKey, ConfigurationParameter> map : paramsets) {
			configurationParameterList.putAll(map);
		}
	}
}
