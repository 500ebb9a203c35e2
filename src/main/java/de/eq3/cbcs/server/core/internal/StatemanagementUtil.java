/*
 * When the Statemanagement.Restore.Enabled property is true, the code collects the current values
 * of a device's state parameters after the device boots or is re-included. It groups them per
 * channel index and sends them as an RFDStateRestoreRequest over the Vert.x event bus. A fixed set
 * of parameter names is skipped. That set is built on first use and shared by all calls.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.statemanagement.restore.interfacedefinition.endpoints.RFDStateRestoreRequest;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StatemanagementUtil {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(StatemanagementUtil.class);

	/**
	 * Stays empty until the first enabled handleDeviceReboot call fills it. Parameters whose names
	 * are in it are never put into a restore request.
	 */
	private static Set<String> ingnorableStateParameter = new HashSet<>();


	private static void initIgnorableStateParameter() {
		ingnorableStateParameter.add("INSTALL_TEST");
		ingnorableStateParameter.add("CONFIG_PENDING");
		ingnorableStateParameter.add("UNREACH");
		ingnorableStateParameter.add("RSSI_DEVICE");
		ingnorableStateParameter.add("RSSI_PEER");
		ingnorableStateParameter.add("DUTY_CYCLE");
		ingnorableStateParameter.add("DUTY_CYCLE_LEVEL");
		ingnorableStateParameter.add("CARRIER_SENSE_LEVEL");
		ingnorableStateParameter.add("LOW_BAT");
		ingnorableStateParameter.add("OPERATING_VOLTAGE");
	}


	/**
	 * Does nothing when the property is missing, because it defaults to false.
	 */
	public static void handleDeviceReboot(ShareableHMIPAccessPoint accessPoint, IDevice device, Vertx vertx) {
		if(ServiceProperties.getBool("Statemanagement.Restore.Enabled", false)) {
			if(ingnorableStateParameter.size() == 0) {
				initIgnorableStateParameter();
			}

			logger.info("AP {}: Device {} has booted / was reincluded, check for restore of state parameter", accessPoint.getID(), device.getID());

			boolean hasParameter = false;
			Map<Integer, Map<String, Object>> deviceChannelStateMap = new HashMap<>();
			// Indexes run from 0 to the channel list size minus one, and getChannel(i) may return
			// null. A null channel gets no map entry, while a channel with no collected values
			// still gets an empty map.
			for (int i = 0; i < device.getChannelList().size(); i++) {
				IChannel channel = device.getChannel(i);
				if(channel != null) {
					Map<String, Object> channelStateParameterMap = new HashMap<>();

					StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
					for(StateParameter stateParameter : stateDescription.getParameters()){
						if(ingnorableStateParameter.contains(stateParameter.getName())){
							continue;
						}

						IParameterValue value = channel.getParameterValue(stateParameter.getName());
						// A parameter with no value object, or with a null value, is left out, so
						// the request only carries known values.
						if(value != null && value.getValue() != null) {
							channelStateParameterMap.put(stateParameter.getName(), value.getValue());
						}
					}

					// Becomes true once any channel adds at least one value. For example, channel
					// 0 with no values and channel 1 with one value gives true, and the request
					// then carries both entries, one of them empty.
					hasParameter = hasParameter | channelStateParameterMap.size() > 0;
					deviceChannelStateMap.put(i, channelStateParameterMap);
				}
			}

			if(hasParameter) {
				RFDStateRestoreRequest stateRestoreRequest = new RFDStateRestoreRequest(accessPoint.getID(), device.getID(), deviceChannelStateMap);
				// The reply to this request is not handled here.
				vertx.eventBus().request("/rfd/device/state/restore/request", JsonObject.mapFrom(stateRestoreRequest));
			}
		}
	}

}
