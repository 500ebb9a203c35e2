package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the TRX subsystems. A subsystem writes its commands as [subsystem][sequence][command][data] and handles the
 * messages the TRX sends for it (starting after the subsystem byte).
 */
public abstract class SubSystem {

	private final byte subsystemType;

	protected final List<IResponseListener> responselistenerList = new ArrayList<IResponseListener>();

	public SubSystem(byte subsystemType) {
		this.subsystemType = subsystemType;
	}

	public byte getSubsystemType() {
		return subsystemType;
	}

	/**
	 * Handles a message from the TRX; the buffer is positioned at the sequence number.
	 */
	public abstract void handleMessage(ByteBuffer message, CommunicationData commData);

	public void addResponseListener(IResponseListener listener) {
		synchronized (responselistenerList) {
			if (!responselistenerList.contains(listener)) {
				responselistenerList.add(listener);
			}
		}
	}

	public void removeResponseListener(IResponseListener listener) {
		synchronized (responselistenerList) {
			responselistenerList.remove(listener);
		}
	}

	/**
	 * Starts a new command in this subsystem's command buffer: subsystem and next sequence number.
	 */
	protected void prepareFrameBuffer(CommunicationData commData) {
		prepareFrameBuffer(commData.getCommand(this).getMessage(), commData.getSequenceCounter(this));
	}

	protected void prepareFrameBuffer(ByteBuffer message, SequenceCounter sequenceCounter) {
		message.clear();
		message.put(subsystemType);
		message.put(sequenceCounter.next());
	}

	/**
	 * Writes the command in this subsystem's command buffer to the communication device.
	 */
	protected void writeFrame(CommunicationData commData) throws Exception {
		ByteBuffer message = commData.getCommand(this).getMessage();
		byte[] data = new byte[message.position()];
		message.duplicate().flip().get(data);
		commData.getCommdevice().write(data);
	}

	protected void sendDatalessCommand(byte command, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		commData.getCommand(this).getMessage().put(command);
		writeFrame(commData);
	}
}
