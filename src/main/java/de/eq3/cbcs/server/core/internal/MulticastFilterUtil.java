package de.eq3.cbcs.server.core.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the virtual parameter MULTICAST_ROUTER_MODULE_ENABLED of a router's maintenance channel to the device's
 * multicast routing parameters and back.
 */
public class MulticastFilterUtil {

	private static final String MULTICAST_ROUTING_TO_HMIP_MAC = "MULTICAST_ROUTING_TO_HMIP_MAC";

	private static final String MULTICAST_ROUTING_APPLICATION_FRAME_TYPE_FILTER = "MULTICAST_ROUTING_APPLICATION_FRAME_TYPE_FILTER";

	/** The frame type filter of the maintenance channel's description (its default value). */
	private static final int DEFAULT_APPLICATION_FRAME_TYPE_FILTER = 0x21;

	private MulticastFilterUtil() {
	}

	/**
	 * @param values the configuration values of the maintenance channel
	 * @return true if the device routes multicast frames to the HmIP MAC layer
	 */
	public static boolean isMulticastFilterEnabled(Map<String, Object> values) {
		Object value = values.get(MULTICAST_ROUTING_TO_HMIP_MAC);
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return false;
	}

	/**
	 * @param enabled whether multicast frames are to be routed to the HmIP MAC layer
	 * @return the device parameters that put this into effect
	 */
	public static Map<String, Object> getMulticastFilterParameterValues(boolean enabled) {
		Map<String, Object> values = new HashMap<>();
		values.put(MULTICAST_ROUTING_TO_HMIP_MAC, enabled ? 1 : 0);
		values.put(MULTICAST_ROUTING_APPLICATION_FRAME_TYPE_FILTER, DEFAULT_APPLICATION_FRAME_TYPE_FILTER);
		return values;
	}
}
