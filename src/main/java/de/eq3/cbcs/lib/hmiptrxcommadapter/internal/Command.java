package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import java.nio.ByteBuffer;

/**
 * The buffer of the last command a subsystem sent: [subsystem][sequence][command][data]. The response handlers read
 * the command id at index 2 to parse the answer.
 */
public class Command {

	private static final int DEFAULT_SIZE = 512;

	private ByteBuffer message = ByteBuffer.allocate(DEFAULT_SIZE);

	public ByteBuffer getMessage() {
		return message;
	}

	/**
	 * @return the subsystem of the command in the buffer
	 */
	public byte getSubsystem() {
		return message.get(0);
	}

	/**
	 * Replaces the buffer with an empty one of the given size.
	 */
	public void generateMessageBuffer(int size) {
		message = ByteBuffer.allocate(size);
	}
}
