/*
 * Dispatches HomeMatic IP route-management frames from an access point along three paths. For a
 * routing-table request, startWaitingForRoutingTable first registers a consolidator in a static
 * map keyed by access point ID. handleRouteManagementFrame then feeds matching routing table
 * response frames into it until the last frame, reports the task response and publishes the merged
 * table on the event bus. handleRouteManagementFrameInRouteManager forwards route requests to the
 * event bus and turns route and routing table responses into backbone entries for the route
 * manager. handleRouteManagementFrameForRssiValue pushes RSSI readings of known devices to their
 * channel status.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteRequest;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteRequestFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteResponseFrame;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponse;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.server.core.devicemanagement.DeviceRssiValueCache;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.protocol.RouteManagementTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HMIPRouteManagementHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPRouteManagementHandler.class);

	/**
	 * Holds at most one pending routing table request per access point ID, so a second
	 * startWaitingForRoutingTable call for the same access point replaces the earlier
	 * consolidator. It is a plain HashMap shared by all callers of this class.
	 */
	private static Map<String, RoutingTableResponseConsolidator> pendingRoutingTableRequests;

	static {
		pendingRoutingTableRequests = new HashMap<>();
	}

	/**
	 * Only routing table responses are acted on here; every other frame type falls through and is
	 * ignored.
	 */
	public static void handleRouteManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
			Vertx vertx) throws InvalidParameterLengthException {

		switch (frame.getFrameType()) {
		case HMIP_RM_ROUTING_TABLE_RESPONSE:
			handleRoutingTableResponse(accessPoint, (RoutingTableResponseFrame) frame, vertx);
			break;
		default:
			break;
		}
	}

	/**
	 * routerAddress must be written the way ByteArrayUtils.getHexString renders the frame's IP
	 * source, because isExpectedRouter compares the two strings with equals. This must be called
	 * before the first response frame arrives, or the frames are only logged.
	 */
	public static void startWaitingForRoutingTable(ShareableHMIPAccessPoint accessPoint, String routerAddress,
			String callerID, int requestId) {
		RoutingTableResponseConsolidator consolidator = new RoutingTableResponseConsolidator(accessPoint, routerAddress,
				callerID, requestId);

		pendingRoutingTableRequests.put(accessPoint.getID(), consolidator);
	}

	private static void handleRoutingTableResponse(ShareableHMIPAccessPoint accessPoint,
			RoutingTableResponseFrame frame, Vertx vertx) {

		// A response with no pending request for this access point is logged at debug level and
		// dropped.
		if (pendingRoutingTableRequests.containsKey(accessPoint.getID())) {

			RoutingTableResponseConsolidator consolidator = pendingRoutingTableRequests.get(accessPoint.getID());

			// The router is matched on the IP source of the frame header, so responses from other
			// routers on the same access point are skipped while the request stays pending.
			if (consolidator
					.isExpectedRouter(ByteArrayUtils.getHexString(frame.getHeader().getIpSource()))) {

				// Entries accumulate across frames, so a table split over several frames is merged
				// before anything is sent.
				consolidator.addRoutingTableResponses(frame.getRouteResponses());

				// Nothing is sent until the frame marked as last arrives; earlier frames only add
				// entries.
				if (frame.isLastFrame()) {
					// process complete table and
					// send to backend

					TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
							new RouteManagementTaskResponse(consolidator.getRequestId(), consolidator.getCallerId()));

					// Removing the entry ends the request, so any further frames from this router
					// are treated as not pending.
					pendingRoutingTableRequests.remove(accessPoint.getID());
					vertx.eventBus().publish("backend.notification.hmip",
							consolidator.getNotificationDTO().toJson());

				}
			} else {
				// Other router
				logger.debug("AP {}: received non pending routing table response (other router)",
						accessPoint.getID());
			}
		} else {
			// Other AP
			logger.debug("AP {}: received non pending routing table response (other AP)",
					accessPoint.getID());
		}

	}

	/**
	 * Unlike handleRouteManagementFrame, this path does not depend on a pending request and reacts
	 * to three frame types.
	 */
	public static void handleRouteManagementFrameInRouteManager(ShareableHMIPAccessPoint accessPoint,
			IHomeMaticIPFrame frame, Vertx vertx, ShareableRouteManager routeManager)
			throws InvalidParameterLengthException, InvalidEnumValueException {

		switch (frame.getFrameType()) {
		case HMIP_RM_ROUTE_REQUEST:
			RouteRequestFrame routeRequestFrame = (RouteRequestFrame) frame;

			// Collects the hex addresses of every requested route, which are sent together with
			// the requesting node's IP source as "deviant.address".
			JsonArray addresses = new JsonArray();

			for (RouteRequest routeRequest : routeRequestFrame.getRouteRequests()) {
				addresses.add(ByteArrayUtils.getHexString(routeRequest.getAddress()));
			}

			vertx.eventBus().request("out.hmip.rf.route.management",
					new JsonObject().put("accesspoint.id", accessPoint.getID()).put("list.device.addresses", addresses)
							.put("deviant.address",
									ByteArrayUtils.getHexString(routeRequestFrame.getHeader().getIpSource())));

			break;

		case HMIP_RM_ROUTE_RESPONSE:
			RouteResponseFrame routeResponseFrame = (RouteResponseFrame) frame;

			// update routing table
			updateRoutingTable(accessPoint, vertx, routeManager, routeResponseFrame);

			break;

		case HMIP_RM_ROUTING_TABLE_RESPONSE:
			RoutingTableResponseFrame routingTableResponseFrame = (RoutingTableResponseFrame) frame;

			// update routing table
			updateRoutingTable(accessPoint, vertx, routeManager, routingTableResponseFrame);

			break;
		default:
			break;
		}

	}

	/**
	 * Each route response becomes a backbone entry whose next hop is the frame's header source,
	 * the router that answered. Responses whose next hop is a backbone or own address are skipped
	 * and only noted in the trace text.
	 */
	private static void updateRoutingTable(ShareableHMIPAccessPoint accessPoint, Vertx vertx,
			ShareableRouteManager routeManager, RouteResponseFrame routeResponseFrame)
			throws InvalidParameterLengthException, InvalidEnumValueException {

		// update routing table
		List<BackboneRouteEntry> backboneRouteEntries = new ArrayList<>();

		BackboneRouteEntry nextHop = new BackboneRouteEntry(routeResponseFrame.getHeader().getSource());

		// The trace text is built only when trace logging is on, so the per-entry appends below
		// are guarded by the null check.
		StringBuilder sb = null;
		if (logger.isTraceEnabled()) {
			sb = new StringBuilder();
			sb.append("AP ");
			sb.append(accessPoint.getID());
			sb.append(": RF-Router: " + ByteArrayUtils.getHexString(routeResponseFrame.getHeader().getSource()));
			sb.append(" Routing entries: ");
		}

		for (RouteResponse routeResponse : routeResponseFrame.getRouteResponses()) {

			if (routeManager.isBackboneOrOwnAddress(routeResponse.getNextHopAddress())) {

				if (sb != null) {
					sb.append(ByteArrayUtils.getHexString(routeResponse.getIpDestinationAddress().getAddress()));
					sb.append(" (ignored bb-route), ");
				}

				continue;
			}

			BackboneRouteEntry backboneRouteEntry = new BackboneRouteEntry(routeResponse.getIpDestinationAddress());
			backboneRouteEntry.setNextHopEntry(nextHop);
			// Adds 3 to the reported distance, for example 2 becomes 5. The byte cast makes any
			// sum above 127 wrap to a negative value.
			backboneRouteEntry.setDistance((byte) (routeResponse.getDistance() + 3));

			if (sb != null) {
				sb.append(ByteArrayUtils.getHexString(routeResponse.getIpDestinationAddress().getAddress()));
				sb.append(", ");
			}

			backboneRouteEntries.add(backboneRouteEntry);
		}
		if (logger.isTraceEnabled())
			logger.trace(sb.toString());

		// All collected entries are handed over in one call, including an empty list when every
		// response was skipped.
		routeManager.updateRoutingTable(backboneRouteEntries, false);
	}

	/**
	 * Works like the RouteResponseFrame overload, but also copies each entry's RSSI into the
	 * backbone entry.
	 */
	private static void updateRoutingTable(ShareableHMIPAccessPoint accessPoint, Vertx vertx,
			ShareableRouteManager routeManager, RoutingTableResponseFrame routingTableResponseFrame)
			throws InvalidParameterLengthException, InvalidEnumValueException {

		// update routing table
		List<BackboneRouteEntry> backboneRouteEntries = new ArrayList<>();

		BackboneRouteEntry nextHop = new BackboneRouteEntry(routingTableResponseFrame.getHeader().getSource());

		StringBuilder sb = null;
		if (logger.isTraceEnabled()) {
			sb = new StringBuilder();
			sb.append("AP ");
			sb.append(accessPoint.getID());
			sb.append(": RF-Router: " + ByteArrayUtils.getHexString(routingTableResponseFrame.getHeader().getSource()));
			sb.append(" Routing entries: ");
		}

		for (RoutingTableResponse routeResponse : routingTableResponseFrame.getRouteResponses()) {

			if (routeManager.isBackboneOrOwnAddress(routeResponse.getNextHopAddress())) {

				if (sb != null) {
					sb.append(ByteArrayUtils.getHexString(routeResponse.getIpDestinationAddress().getAddress()));
					sb.append(" (ignored bb-route), ");
				}

				continue;
			}

			BackboneRouteEntry backboneRouteEntry = new BackboneRouteEntry(routeResponse.getIpDestinationAddress());
			backboneRouteEntry.setNextHopEntry(nextHop);
			backboneRouteEntry.setDistance((byte) (routeResponse.getDistance() + 3));
			backboneRouteEntry.setRssi(routeResponse.getRssi());
			
			if (sb != null) {
				sb.append(ByteArrayUtils.getHexString(routeResponse.getIpDestinationAddress().getAddress()));
				sb.append(", ");
			}

			backboneRouteEntries.add(backboneRouteEntry);
		}
		if (logger.isTraceEnabled())
			logger.trace(sb.toString());

		routeManager.updateRoutingTable(backboneRouteEntries, false);
	}

	/**
	 * Only endpoint entries with age 0 and an RSSI other than -128 are used. Entries whose address
	 * is not a device of this access point are skipped.
	 */
	public static void handleRouteManagementFrameForRssiValue(ShareableHMIPAccessPoint accessPoint,
			RouteManagementResponseFrame frame, Vertx vertx) {

		DeviceRssiValueCache cache = accessPoint.getDeviceRssiValueCache();
		String routerAddress = ByteArrayUtils.getHexString(frame.getHeader().getSource());
		long timestamp = System.currentTimeMillis();

		for (BackboneRouteEntry routeEntry : frame.getBackboneRouteEntries()) {

			if (routeEntry.isEndpoint() && (routeEntry.getAge() == 0) && (routeEntry.getRssi() != -128)) {
				String address = ByteArrayUtils.getHexString(routeEntry.getIpDestinationPrefix().getAddress());
				IDevice device = accessPoint.getDevice(address);
				if (device != null) {

					// The reported value is negated, for example 60 becomes -60. The cache then
					// returns the value to publish, given the router address and the current time.
					int rssiDevice = routeEntry.getRssi() * -1;
					rssiDevice = cache.getRssiValue(address, routerAddress, rssiDevice, timestamp);

					// The RSSI is always written as RSSI_DEVICE on channel 0 of the device.
					int channelIndex = 0;
					HashMap<String, Object> parameterMap = new HashMap<>();
					parameterMap.put("RSSI_DEVICE", rssiDevice);
					VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, accessPoint.getID(),
							device.getID(), channelIndex, parameterMap);

				}
			}
		}
	}

}
