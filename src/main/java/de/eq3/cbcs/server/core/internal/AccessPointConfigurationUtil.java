/*
 * Keeps an access point's update-server settings in line with service properties. The URL comes
 * from "AccessPoint.Update.Server.URL" with "SGTIN" replaced by the access point ID, or else from
 * "IPServices.Firmware.Update.URL". The interval comes from "IPServices.Firmware.Update.Interval".
 * updateConfigurationSpecificAPConfigurationIfNeeded compares these with the device's current
 * maintenance values and calls setConfigurationSpecificAPConfiguration only on a mismatch; that
 * method sends a DEVICE_CONFIG_SET command over the event bus.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;

import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.Map;

public class AccessPointConfigurationUtil {

	public static void updateConfigurationSpecificAPConfigurationIfNeeded(Vertx vertx, String accessPointId,
			String deviceId, Map<String, Object> maintenanceConfigurationParameterValues) {
		

		// Defaults to 12 when the property is absent. The equals check below compares against a
		// boxed Integer, so a current value stored as another numeric type, such as Long 12,
		// counts as different.
		int updateServerInterval = ServiceProperties.getInt("IPServices.Firmware.Update.Interval", 12);
		String updateServerUrl = "undefined";

		if (ServiceProperties.has("AccessPoint.Update.Server.URL")) {
			updateServerUrl = ServiceProperties.get("AccessPoint.Update.Server.URL", "undefined");
			// Every "SGTIN" occurrence becomes the access point ID. For example, ".../SGTIN/fw"
			// with ID "3014ABC" becomes ".../3014ABC/fw".
			updateServerUrl = updateServerUrl.replace("SGTIN", accessPointId);
		} else if (ServiceProperties.has("IPServices.Firmware.Update.URL")) {
			updateServerUrl = ServiceProperties.get("IPServices.Firmware.Update.URL", "undefined");
		}

		Object currentUpdateServerInterval = maintenanceConfigurationParameterValues.get("UPDATE_SERVER_REQUEST_INTERVAL");
		Object currentUpdateServerUrl = maintenanceConfigurationParameterValues.get("UPDATE_SERVER_URL");
	
		// A missing current interval never triggers an update on its own. A missing current URL
		// always does, because equals(null) is false. If neither URL property is set, any current
		// URL other than "undefined" triggers.
		if ((currentUpdateServerInterval != null && !currentUpdateServerInterval.equals(updateServerInterval))
				|| !updateServerUrl.equals(currentUpdateServerUrl)) {
			setConfigurationSpecificAPConfiguration(vertx, accessPointId, deviceId);
		}
	}

	public static void setConfigurationSpecificAPConfiguration(Vertx vertx, String accessPointId, String deviceId) {

		HashMap<String, Object> apValues = new HashMap<>();

		// If neither URL property exists, no URL is sent, and only the interval can end up in the
		// map.
		if (ServiceProperties.has("AccessPoint.Update.Server.URL")) {
			String updateServerUrl = ServiceProperties.get("AccessPoint.Update.Server.URL", "undefined");
			updateServerUrl = updateServerUrl.replace("SGTIN", accessPointId);
			apValues.put("UPDATE_SERVER_URL", updateServerUrl);
		} else if (ServiceProperties.has("IPServices.Firmware.Update.URL")) {
			String updateServerUrl = ServiceProperties.get("IPServices.Firmware.Update.URL", "undefined");
			apValues.put("UPDATE_SERVER_URL", updateServerUrl);
		}

		// Only send the update interval if it has been configured
		if (ServiceProperties.has("IPServices.Firmware.Update.Interval")) {
			apValues.put("UPDATE_SERVER_REQUEST_INTERVAL",
					ServiceProperties.getInt("IPServices.Firmware.Update.Interval", 12));
		}

		DeviceChannelValuesCommandDTO apCommandDTO = new DeviceChannelValuesCommandDTO(accessPointId, deviceId, 0,
				"ConfigChanger", -1, BackendCommandType.DEVICE_CONFIG_SET, apValues);
		// Sent as a request with no reply handler, so the caller neither waits for nor sees the
		// outcome.
		vertx.eventBus().request("backend.command.hmip", apCommandDTO.toJson());
	}

}
