/*
 * Bridges the communication adapter's frame event onto the Vert.x event bus. Each received frame
 * becomes an IncomingFrameDTO holding the access point id, the frame bytes and the arrival time,
 * and its JSON is sent to a single consumer. The frame is converted to hex only when trace logging
 * is on, so the conversion is skipped otherwise.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.communicationadapter.IHomeMaticFrame;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

/**
 * Puts each radio frame the local adapter receives on "rf.in.hmip", where IncomingHMIPFrameHandler takes it.
 */
public class HMIPAdapterProtocolFrameListener implements IProtocolFrameReceivedEventListener {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterProtocolFrameListener.class);

	private final Vertx vertx;

	public HMIPAdapterProtocolFrameListener(Vertx vertx) {
		this.vertx = vertx;
	}

	@Override
	public void frameReceived(Object sender, ProtocolFrameReceivedEventArgs e) {
		IHomeMaticFrame frame = e.getFrame();
		if (logger.isTraceEnabled()) {
			logger.trace("AP {}: radio frame received: {}", e.getAccessPointId(),
					ByteArrayUtils.getHexString(frame.getFrameData()));
		}
		IncomingFrameDTO frameDTO = new IncomingFrameDTO(e.getAccessPointId(), frame.getFrameData(),
				System.currentTimeMillis(), false);
		// The RSSI byte is read as unsigned: a raw value of -60 (0xC4) is stored as 196.
		frameDTO.setRssi(Integer.valueOf(frame.getRssi() & 0xFF));
		vertx.eventBus().send("rf.in.hmip", frameDTO.toJson());
	}
}
