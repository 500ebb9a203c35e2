package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

/**
 * Handles the compressed ICMP frames that devices and routers send, and sends the access point's own destination
 * unreachable messages.
 */
public final class CompressedICMPHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CompressedICMPHandler.class);

	private static final String CALLER_ID_DESTINATION_UNREACHABLE = "ICMP_DESTINATION_UNREACHABLE";

	private CompressedICMPHandler() {
	}

	/**
	 * A router reports with "destination unreachable" (the unreachable address as IP source) that it cannot reach a
	 * destination: its route becomes unreachable in the access point's routing table.
	 */
	public static void handleCompressedICMPFrame(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, Vertx vertx,
			ShareableRouteManager routeManager) {
		ICMPType icmpType = ((ICMPHeader) frame.getHeader()).getIcmpType();
		if (logger.isTraceEnabled()) {
			logger.trace("AP {}: ICMP {} received from {}", accessPoint.getID(), icmpType,
					ByteArrayUtils.getHexString(frame.getHeader().getSource()));
		}
		if (icmpType == ICMPType.DESTINATION_UNREACHABLE && routeManager != null) {
			routeManager.updateRoutingTableDestinationUnreach(frame.getHeader().getIpSource(), vertx, accessPoint.getID());
		}
	}

	/**
	 * Tells the sender of a frame that the access point cannot route it to its destination.
	 *
	 * @param destination the IP source of the frame that cannot be routed
	 * @param unreachableAddress the destination of that frame
	 */
	public static void sendDestinationUnreachable(ShareableHMIPAccessPoint accessPoint, byte[] destination,
			byte[] unreachableAddress, Vertx vertx, byte localHopLimit) {
		HmipTransaction transaction = TransactionTaskFactory.createDestinationUnreachableIcmpTransaction(accessPoint,
				destination, CALLER_ID_DESTINATION_UNREACHABLE, unreachableAddress, localHopLimit);
		TransactionManagement.queueTransaction(vertx, transaction);
	}
}
