package de.eq3.ccu.virtualdevice.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.HashMap;
import java.util.Map;

/**
 * A virtual device or channel: its description, its paramset descriptions and the values of its paramsets
 * (MASTER, VALUES). A value that was never set has the default of its parameter description.
 */
public abstract class AbstractVirtualDevice {

	private DeviceDescription deviceDescription;
	private Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();
	private final Map<String, Map<String, Object>> paramsets = new HashMap<>();

	public DeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(DeviceDescription deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public void setParamsetDescriptions(Map<String, ParamsetDescription> paramsetDescriptions) {
		this.paramsetDescriptions = new HashMap<>(paramsetDescriptions);
	}

	public ParamsetDescription getParamsetDescription(String paramsetKey) {
		ParamsetDescription description = paramsetDescriptions.get(paramsetKey);
		return description != null ? description : new ParamsetDescription(new RpcStruct());
	}

	/**
	 * @return the values of the paramset: each described parameter, with its default if it was never set
	 */
	public synchronized Paramset getParamset(String paramsetKey) {
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<String, Object> parameter : getParamsetDescription(paramsetKey).entrySet()) {
			if (parameter.getValue() instanceof Map) {
				Object defaultValue = ((Map<?, ?>) parameter.getValue()).get("DEFAULT");
				if (defaultValue != null) {
					values.put(parameter.getKey(), defaultValue);
				}
			}
		}
		Map<String, Object> stored = paramsets.get(paramsetKey);
		if (stored != null) {
			values.putAll(stored);
		}
		return new Paramset(values);
	}

	/**
	 * Stores the values of the set in the paramset.
	 */
	public synchronized void putParamset(String paramsetKey, RpcStruct set) {
		paramsets.computeIfAbsent(paramsetKey, key -> new HashMap<>()).putAll(set);
	}

	/**
	 * Stores a value of the VALUES paramset.
	 */
	public synchronized void setValue(String valueKey, Object value) {
		paramsets.computeIfAbsent("VALUES", key -> new HashMap<>()).put(valueKey, value);
	}

	/**
	 * @return the values that were stored in the paramset (without defaults)
	 */
	protected synchronized Map<String, Object> getStoredParamset(String paramsetKey) {
		return new HashMap<>(paramsets.getOrDefault(paramsetKey, new HashMap<>()));
	}
}
