/*
 * Dispatches each network management frame from a device by its frame type. The three kinds of
 * inclusion request go to inclusion handling, while inclusion and pairing confirmations first mark
 * the sending device as included and then pass a task response to the access point's transactions.
 * Exclude-ready frames go to exclusion handling, and any other type is only traced. The class
 * keeps no state beyond its logger, so each call works only on the access point and Vert.x
 * instance it is given.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionRequestFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.ExclusionHandling;
import de.eq3.cbcs.server.core.internal.InclusionHandling;
import de.eq3.cbcs.server.core.task.protocol.NetworkManagementTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

/**
 * Handles the network management frames (inclusion and exclusion) that devices send.
 */
public final class HMIPNetworkManagementHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPNetworkManagementHandler.class);

	private HMIPNetworkManagementHandler() {
	}

	/**
	 * The inclusion cases cast the frame to AbstractInclusionRequestFrame, so a frame of another
	 * class that carries one of those types throws ClassCastException.
	 */
	public static void handleNetworkManagementFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, Vertx vertx) {
		switch (frame.getFrameType()) {
		case HMIP_NM_DEVICE_INCLUSION_REQUEST:
		case HMIP_NM_INCLUSION_REQUEST:
		case HMIP_NM_BACKBONE_INCLUSION_REQUEST:
			InclusionHandling.handleInclusionRequest(accessPoint, (AbstractInclusionRequestFrame) frame, vertx);
			break;
		case HMIP_NM_DEVICE_INCLUSION_CONFIRMATION:
		case HMIP_NM_PAIRING_CONFIRMATION:
			// the device is included before the running inclusion transaction ends with the confirmation (its end
			// rejects an inclusion that was not confirmed)
			IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, frame.getHeader().getIpSource());
			// An IP source that matches no device of this access point skips the inclusion step,
			// but the task response below is still processed.
			if (device != null) {
				InclusionHandling.handleDeviceIncluded(accessPoint, device, vertx, "Inclusion confirmation received");
			}
			TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
					new NetworkManagementTaskResponse(frame.getHeader().getIpSource(), frame.getFrameType()));
			break;
		case HMIP_NM_DEVICE_EXCLUDE_READY:
			ExclusionHandling.handleDeviceExcludeReady(accessPoint, frame, vertx);
			break;
		// Any other frame type has no effect beyond a trace log entry.
		default:
			logger.trace("AP {}: Network management frame {} from {} not handled", accessPoint.getID(), frame.getFrameType(),
					ByteArrayUtils.getHexString(frame.getHeader().getIpSource()));
			break;
		}
	}
}
