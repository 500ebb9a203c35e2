package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Collects the configuration of a device channel (or of one of its links) that the device sends in several
 * configuration data responses, list by list and part by part, and converts it into parameter values at the end.
 */
public class DynamicConfigurationSucker {

	/** Time after which a running request is considered lost and may be started again. */
	private static final long TIMEOUT_MILLIS = 30_000L;

	private final DeviceChannelConfigurationMapKey key;

	private SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists;

	/** First byte index to read, per list. */
	private final Map<Integer, Integer> indexStarts = new HashMap<>();

	/** Last byte index to read, per list. */
	private final Map<Integer, Integer> indexEnds = new HashMap<>();

	/** The received bytes, per list and byte index. */
	private final Map<Integer, Map<Integer, Byte>> data = new HashMap<>();

	private long transactionStartTimestamp;

	/** Start index for the next request, set by {@link #addResponseData(ResponseConfigurationDataFrame)}. */
	private int nextIndexStart;

	public DynamicConfigurationSucker(DeviceChannelConfigurationMapKey key,
			SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists) {
		this.key = key;
		this.parameterLists = new TreeMap<>(parameterLists);
	}

	/**
	 * Starts over with the given lists; data received so far is dropped.
	 */
	public synchronized void resetParameterLists(SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists) {
		this.parameterLists = new TreeMap<>(parameterLists);
		indexStarts.clear();
		indexEnds.clear();
		data.clear();
	}

	/**
	 * Sets the first byte index to read of each of the given lists.
	 */
	public synchronized void updateIndexStartForParameterLists(SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists,
			byte indexStart) {
		for (Integer listNumber : lists.keySet()) {
			indexStarts.put(listNumber, indexStart & 0xFF);
		}
	}

	/**
	 * Sets the last byte index to read of each of the given lists; 0 reads up to the last byte of the list's
	 * parameters.
	 */
	public synchronized void updateIndexEndForParameterLists(SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists,
			byte indexEnd) {
		for (Map.Entry<Integer, HashMap<String, ConfigurationParameter>> list : lists.entrySet()) {
			int end = indexEnd & 0xFF;
			if (end == 0) {
				end = getLastParameterIndex(list.getValue());
			}
			indexEnds.put(list.getKey(), end);
		}
	}

	public synchronized void setTransactionStartTimestamp(long transactionStartTimestamp) {
		this.transactionStartTimestamp = transactionStartTimestamp;
	}

	public synchronized boolean isTimedOut() {
		return System.currentTimeMillis() - transactionStartTimestamp > TIMEOUT_MILLIS;
	}

	/**
	 * Stores the data of a response.
	 *
	 * @return the number of the list to request next (the same list if it is not complete yet), -1 when all lists
	 *         are complete
	 */
	public synchronized byte addResponseData(ResponseConfigurationDataFrame frame) {
		int listNumber = frame.getParameterListNumber() & 0xFF;
		Map<Integer, Byte> listData = data.computeIfAbsent(listNumber, l -> new HashMap<>());
		int highestIndex = -1;
		ConfigurationData[] configurationData = frame.getConfigurationParameters();
		if (configurationData != null) {
			for (ConfigurationData item : configurationData) {
				int index = item.getIndex() & 0xFF;
				listData.put(index, item.getValue());
				highestIndex = Math.max(highestIndex, index);
			}
		}
		int end = indexEnds.getOrDefault(listNumber, getLastParameterIndex(parameterLists.get(listNumber)));
		boolean listComplete = highestIndex < 0 || highestIndex >= end
				|| highestIndex >= (frame.getLastParameterID() & 0xFF);
		if (!listComplete) {
			nextIndexStart = highestIndex + 1;
			return (byte) listNumber;
		}
		SortedMap<Integer, HashMap<String, ConfigurationParameter>> following = parameterLists.tailMap(listNumber + 1);
		if (following.isEmpty()) {
			return -1;
		}
		int nextList = following.firstKey();
		nextIndexStart = indexStarts.getOrDefault(nextList, 0);
		return (byte) nextList;
	}

	/**
	 * @return the first byte index of the next request, after {@link #addResponseData(ResponseConfigurationDataFrame)}
	 */
	public synchronized byte getNextIndexStart(ResponseConfigurationDataFrame frame) {
		return (byte) nextIndexStart;
	}

	/**
	 * @return the values of all parameters whose bytes were received, by parameter name
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public synchronized HashMap<String, Object> getLogicalValuesFromData() throws ConversionException {
		HashMap<String, Object> values = new HashMap<>();
		for (Map.Entry<Integer, HashMap<String, ConfigurationParameter>> list : parameterLists.entrySet()) {
			Map<Integer, Byte> listData = data.get(list.getKey());
			if (listData == null || list.getValue() == null) {
				continue;
			}
			for (ConfigurationParameter parameter : list.getValue().values()) {
				byte[] physical = new byte[getByteCount(parameter)];
				boolean complete = true;
				for (int i = 0; i < physical.length && complete; i++) {
					Byte value = listData.get(parameter.getIndexByte() + i);
					if (value == null) {
						complete = false;
					} else {
						physical[i] = value;
					}
				}
				if (complete) {
					ITypeConverter converter = parameter.getTypeConverter();
					values.put(parameter.getName(), converter.convertPhysicalToLogical(parameter.shiftPhysicalToLogical(physical)));
				}
			}
		}
		return values;
	}

	private static int getByteCount(ConfigurationParameter parameter) {
		int bytes = parameter.getLengthByte();
		if (parameter.getLengthBit() != 0 || parameter.getIndexBit() != 0) {
			bytes++;
		}
		if (parameter.getLengthBit() + parameter.getIndexBit() > 8) {
			bytes++;
		}
		return Math.max(bytes, 1);
	}

	private static int getLastParameterIndex(HashMap<String, ConfigurationParameter> parameters) {
		int last = 0;
		if (parameters != null) {
			for (ConfigurationParameter parameter : parameters.values()) {
				last = Math.max(last, parameter.getIndexByte() + getByteCount(parameter) - 1);
			}
		}
		return last;
	}
}
