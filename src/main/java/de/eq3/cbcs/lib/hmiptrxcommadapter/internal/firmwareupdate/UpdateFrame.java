/*
 * A firmware-update frame of type 0x03 whose payload is a copy of the given data, so later changes
 * to the caller's array don't alter it.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

/**
 * The last part of a firmware page.
 */
public class UpdateFrame extends FirmwareUpdateFrame {

	private final byte[] data;

	public UpdateFrame(byte frameCounter, byte[] address, byte[] data, boolean answerRequested) {
		super((byte) 0x03, frameCounter, address, answerRequested);
		this.data = data.clone();
	}

	@Override
	protected byte[] getPayload() {
		return data;
	}
}
