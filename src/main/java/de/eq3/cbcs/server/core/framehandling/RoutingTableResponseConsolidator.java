/*
 * Gathers the routing table entries that one router reports over several response frames and turns
 * them into one backend notification. Each instance is tied to an access point, a router hex
 * address, a caller ID and a request ID. The handler adds entries frame by frame and calls
 * getNotificationDTO once the last frame has arrived.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponse;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoutingTableResponseConsolidator {

	private final IAccessPoint accessPoint;
	private final String routerAddress;
	private final String callerId;
	private final int requestId;

	/**
	 * A HashSet merges entries that are equal and keeps no order.
	 */
	private Set<RoutingTableResponse> routingTableResponses;

	public RoutingTableResponseConsolidator(IAccessPoint accessPoint, String routerAddress, String callerId,
			int requestId) {
		this.accessPoint = accessPoint;
		this.routerAddress = routerAddress;
		this.callerId = callerId;
		this.requestId = requestId;

		this.routingTableResponses = new HashSet<>();
	}

	public IAccessPoint getAccessPoint() {
		return accessPoint;
	}

	public String getCallerId() {
		return callerId;
	}

	public int getRequestId() {
		return requestId;
	}

	/**
	 * The match is an exact, case-sensitive string comparison against the address given at
	 * construction.
	 */
	public boolean isExpectedRouter(String deviceAddress) {
		return routerAddress.equals(deviceAddress);
	}

	public void addRoutingTableResponses(List<RoutingTableResponse> routingTableResponses) {
		this.routingTableResponses.addAll(routingTableResponses);
	}

	/**
	 * Each entry gets a running number from 1 that suffixes all of its keys, so the second entry
	 * writes DYNAMIC_ROUTE_DISTANCE_2. The numbers follow the set's iteration order, so an entry's
	 * index is not tied to its position in the frames.
	 */
	public DeviceValuesNotificationDTO getNotificationDTO() {

		Map<String, Object> values = new HashMap<>();

		int counter = 1;
		for (RoutingTableResponse routingTableResponse : routingTableResponses) {
			values.put(String.format("DYNAMIC_ROUTE_IP_DESTINATION_ADDRESS_%d", counter),
					getAddressAsString(routingTableResponse.getIpDestinationAddress()));
			values.put(String.format("DYNAMIC_ROUTE_NEXT_HOP_ADDRESS_%d", counter),
					getAddressAsString(routingTableResponse.getNextHopAddress()));
			values.put(String.format("DYNAMIC_ROUTE_OM_ACCESS_CONTROLLER_%d", counter),
					routingTableResponse.isAcessController());
			values.put(String.format("DYNAMIC_ROUTE_OM_ROUTER_%d", counter),
					routingTableResponse.isRouter());
			values.put(String.format("DYNAMIC_ROUTE_OM_PORTABLE_DEVICE_%d", counter),
					routingTableResponse.isPortableDevice());
			values.put(String.format("DYNAMIC_ROUTE_OM_LISTENER_MODE_%d", counter),
					routingTableResponse.getListenerMode().name());
			values.put(String.format("DYNAMIC_ROUTE_OM_VALID_%d", counter),
					routingTableResponse.isOperationModeValid());
			values.put(String.format("DYNAMIC_ROUTE_DISTANCE_%d", counter),
					new Integer(routingTableResponse.getDistance()));
			values.put(String.format("DYNAMIC_ROUTE_IS_STATIC_ROUTE_%d", counter),
					routingTableResponse.isStaticRoute());
			values.put(String.format("DYNAMIC_ROUTE_IS_NEIGHBOUR_%d", counter),
					routingTableResponse.isNeighbour());
			values.put(String.format("DYNAMIC_ROUTE_IS_MAC_SEQUENCE_NUMBER_VALID_%d", counter),
					routingTableResponse.isMacSequenceNumberValid());

			// Masking with 0xFF reads the RSSI as unsigned before negating, so 60 becomes -60. A
			// raw value of 128 gives -128, and for that value the RSSI key is left out.
			Integer visualRssiValue = (routingTableResponse.getRssi() & 0xFF) * -1;
			if (visualRssiValue != -128) {
				values.put(String.format("DYNAMIC_ROUTE_RSSI_%d", counter),
						visualRssiValue);
			}

			counter++;
		}

		// The router must be a device known to the access point under routerAddress, since its ID
		// goes into the notification.
		IDevice router = accessPoint.getDevice(routerAddress);

		return new DeviceValuesNotificationDTO(accessPoint.getID(), router.getID(), callerId, requestId,
				BackendNotificationType.RESPONSE_ROUTING_TABLE, values);
	}

	/**
	 * Renders the address bytes as a hex string.
	 */
	private String getAddressAsString(LinkPartnerAddress address) {
		return ByteArrayUtils.getHexString(address.getAddress());
	}

}
