package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.nio.ByteBuffer;

/**
 * Starts a firmware update: the nonce (version), and from protocol version 1 on the image size and the firmware MAC.
 */
public class UpdateInitFrame extends FirmwareUpdateFrame {

	private final byte[] payload;

	public UpdateInitFrame(byte frameCounter, byte[] address, byte[] nonce, boolean answerRequested) {
		super((byte) 0x01, frameCounter, address, answerRequested);
		this.payload = nonce;
	}

	public UpdateInitFrame(byte frameCounter, byte[] address, byte[] nonce, boolean answerRequested, byte[] firmwareSize,
			byte[] firmwareMac) {
		super((byte) 0x01, frameCounter, address, answerRequested);
		this.payload = ByteBuffer.allocate(nonce.length + firmwareSize.length + firmwareMac.length).put(nonce)
				.put(firmwareSize).put(firmwareMac).array();
	}

	@Override
	protected byte[] getPayload() {
		return payload;
	}
}
