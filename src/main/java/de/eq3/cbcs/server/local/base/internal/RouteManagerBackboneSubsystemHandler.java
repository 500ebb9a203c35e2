/*
 * Answers route checks and takes in RSSI readings for the backbone layer, using the route manager
 * and access point stored under the same access point id in two Vert.x shared local maps.
 * checkRouteToDestination passes reachability to the route manager, or returns 3 when there is
 * none. handleRssiEvent finds the reporting device through the access point and skips backbone
 * routers. It gives the RSSI to the route manager, and when that asks for a forced update it sends
 * an event-bus request listing the device's hex address.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone.IBackboneSubsysemHandler;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class RouteManagerBackboneSubsystemHandler implements IBackboneSubsysemHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RouteManagerBackboneSubsystemHandler.class);

	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	private LocalMap<String, ShareableRouteManager> routeManagerMap;

	private final Vertx vertx;

	public RouteManagerBackboneSubsystemHandler(Vertx vertx) {
		this.vertx = vertx;
		// The maps are fetched once by name, so the handler sees whatever other code in the same
		// Vertx instance puts under these names.
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		routeManagerMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");
	}

	@Override
	public int checkRouteToDestination(String accessPointId, byte[] destination) {
		// state reported when no route manager exists for the access point
		int state = 3;
		ShareableRouteManager routeManager = routeManagerMap.get(accessPointId);

		if (routeManager != null) {
			state = routeManager.isDestinationReachable(destination);
		}

		return state;
	}

	@Override
	public void handleRssiEvent(String accessPointId, byte[] macAddress, byte rssiValue) {

		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		ShareableRouteManager routeManager = routeManagerMap.get(accessPointId);

		// If either entry is missing for this access point, the event is dropped without a log
		// line.
		if (routeManager != null && accessPoint != null) {

			IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, macAddress);

			// LAN routers are left out of the adapter routing table. An address with no known
			// device falls through both branches and is ignored.
			if (device != null
					&& DeviceAddressingUtil.isBackboneRouter(device.getDeviceType().getId(), device.getDeviceType().getManufacturerCode())) {
				logger.debug("AP {}: ignore rssi value {} of LAN Router {} for adapter routing table", accessPointId, rssiValue, device.getID());
			} else if (device != null) {
				logger.debug("AP {}: handle rssi value {} of Device {}", accessPointId, rssiValue, device.getID());
				try {
					// A true result means the route manager wants the routing table pushed out for
					// this one address.
					boolean forceRoutingTableUpdate = routeManager.updateDirectReachableRssi(macAddress, rssiValue);
					if (forceRoutingTableUpdate) {

						JsonArray addresses = new JsonArray();
						addresses.add(ByteArrayUtils.getHexString(macAddress));
						// This is sent as a request with no reply handler, so a reply or a
						// delivery failure is not seen here.
						vertx.eventBus().request("out.hmip.rf.route.management",
								new JsonObject().put("accesspoint.id", accessPointId).put("list.device.addresses", addresses));
					}
				} catch (InvalidParameterLengthException | InvalidEnumValueException e) {
					// The reading is not retried. The exception is only logged with the access
					// point id.
					logger.warn("AP " + accessPointId + ": Exception during handling of rssi value update", e);
				}
			}

		}

	}

}
