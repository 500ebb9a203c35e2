package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.nio.ByteBuffer;

/**
 * A frame of a device firmware update as the low level MAC sends it: [type | 0x80 if an answer is requested][frame
 * counter][device address][payload].
 */
public abstract class FirmwareUpdateFrame {

	private final byte type;
	private final byte frameCounter;
	private final byte[] address;
	private final boolean answerRequested;

	protected FirmwareUpdateFrame(byte type, byte frameCounter, byte[] address, boolean answerRequested) {
		this.type = type;
		this.frameCounter = frameCounter;
		this.address = address;
		this.answerRequested = answerRequested;
	}

	protected abstract byte[] getPayload();

	public byte[] toByteArray() {
		byte[] payload = getPayload();
		ByteBuffer buffer = ByteBuffer.allocate(2 + address.length + payload.length);
		buffer.put((byte) (answerRequested ? type | 0x80 : type));
		buffer.put(frameCounter);
		buffer.put(address);
		buffer.put(payload);
		return buffer.array();
	}
}
