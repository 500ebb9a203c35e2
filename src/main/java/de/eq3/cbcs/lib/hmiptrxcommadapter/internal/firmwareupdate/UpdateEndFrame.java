/*
 * A firmware-update frame of type 0x04 that ends an update and carries no payload.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * Ends a firmware update.
 */
public class UpdateEndFrame extends FirmwareUpdateFrame {

	public UpdateEndFrame(byte frameCounter, byte[] address, boolean answerRequested) {
		super((byte) 0x04, frameCounter, address, answerRequested);
	}

	@Override
	protected byte[] getPayload() {
		// Only type, counter and address get sent.
		return new byte[0];
	}
}
