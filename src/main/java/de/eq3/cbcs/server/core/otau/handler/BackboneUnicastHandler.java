/*
 * Updates a device reached over the backbone. It keeps the behaviour of WiredUnicastHandler, but
 * each data frame carries a chunk of at most 200 bytes and uses backbone listener mode. A continue
 * step is sent as a data frame inside a normal transaction.
 */
package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

import java.util.Collection;

/***
 * Update Handler for devices connected via backbone. Data frames are sent with
 * the backbone chunk size and the backbone listener mode.
 *
 */
public class BackboneUnicastHandler extends WiredUnicastHandler {
	/**
	 * Bytes of firmware per data frame. With currentAddress 400, the frame carries image bytes
	 * starting at 400, up to 200 of them.
	 */
	private static final int BACKBONE_CHUNK_SIZE = 200;


	public BackboneUnicastHandler(Vertx vertx,
			ShareableHMIPAccessPoint accessPoint,
			FirmwareImage firmwareImage, DeviceType deviceType,
			Byte updateId, Collection<HMIPDevice> device,
			long _frameInterval) {
		super(vertx, accessPoint, firmwareImage, deviceType, updateId, device, _frameInterval);
	}

	@Override
	protected OTAUFrame createDataFrame(HMIPDevice device) {
		// The chunk is read at currentAddress, so the address must already point at the next byte
		// the device expects.
		return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(
				ByteArrayUtils.getBytes(accessPoint.getAddress()),
				ByteArrayUtils.getBytes(device.getAddress()),
				false,
				accessPoint.getApplicationSequenceNumber(),
				updateId,
				false,
				currentAddress,
				firmwareImage.getImageChunk(currentAddress, BACKBONE_CHUNK_SIZE),
				ListenerMode.PERMANENT_LISTENER_BACKBONE, true);
	}

	@Override
	protected void sendContinue(boolean force) {
		// The state is set to CONTINUING before the transaction starts, so the device's response
		// is handled under that state.
		setHandlerState(HandlerState.CONTINUING);

		// create the data frame
		OTAUFrame frame = createDataFrame(device);

		// send the creation of the transaction via event bus
		createAndStartTransaction(frame, device);
	}

}
