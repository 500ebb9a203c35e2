/*
 * Extends the TRX comm adapter so routing queries can be answered from a route manager held in the
 * shared Vert.x map instead of by the superclass. When a route manager exists for the access
 * point, a response with command byte 12 is built and passed to responseReceived, as if it had
 * arrived from the device. Otherwise the call goes to the superclass. Implementing Shareable lets
 * instances be stored in Vert.x local maps.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone.RoutingInformation;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

public class ShareableHomeMaticIPTRXCommAdapter extends HomeMaticIPTRXCommAdapter implements Shareable {

	private LocalMap<String, ShareableRouteManager> routeManagerMap;

	/**
	 * This constructor leaves routeManagerMap null, so every routing query goes to the superclass.
	 */
	public ShareableHomeMaticIPTRXCommAdapter(ICommDevice commDevice) throws Exception {
		super(commDevice);
	}

	public ShareableHomeMaticIPTRXCommAdapter(ICommDevice commDevice, Vertx vertx) throws Exception {
		super(commDevice);
		routeManagerMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");
	}

	@Override
	public void getRoutingInformation(byte[] deviceAddress, String accessPointId, int transactionId) throws Exception {

		if (routeManagerMap != null && routeManagerMap.get(accessPointId) != null) {
			// we have a route management -> work with it
			ShareableRouteManager routeManager = routeManagerMap.get(accessPointId);

			byte[] nextHopAddress = routeManager.getNextHopAddress(deviceAddress);
			Integer distance = routeManager.getNextHopDistance(deviceAddress);

			HMIPTRXCommAdapterResponse internalResponse = new HMIPTRXCommAdapterResponse(accessPointId, transactionId, (byte) 12);

			// Parsed as (distance != null) == true. Success needs both a next hop and a distance.
			if (nextHopAddress != null && distance != null == true) {
				internalResponse.setCommandSuccess(true);
				internalResponse.setResponsetype(HMIPTRXResponseType.ACK);
				// byteValue keeps only the low 8 bits, so a distance of 200 would be sent as -56.
				internalResponse.setResponsedata(new RoutingInformation(nextHopAddress, distance.byteValue()));
			} else {
				// A miss still produces a response, marked ERROR, so the caller gets an answer for
				// its transaction id.
				internalResponse.setCommandSuccess(false);
				internalResponse.setResponsetype(HMIPTRXResponseType.ERROR);
			}

			// inject response
			responseReceived(internalResponse);

		} else {
			// pass call to super class
			super.getRoutingInformation(deviceAddress, accessPointId, transactionId);
		}
	}
}
