package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the TRX subsystems. A subsystem writes its commands as [subsystem][sequence][command][data] and handles the
 * messages the TRX sends for it (starting after the subsystem byte).
 */
public abstract class SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SubSystem.class);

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

	/**
	 * Handles a response ([response code][data]) of the low level MAC, wired and backbone subsystems: a response whose
	 * sequence number is not the one of the last command is dropped.
	 */
	protected void handleResponse(byte sequenceNumber, ByteBuffer message, CommunicationData commData) {
		synchronized (responselistenerList) {
			if (sequenceNumber != commData.getSequenceCounter(this).getCounter()
					|| commData.getCommand(this).getSubsystem() != subsystemType) {
				logger.debug("AP {}: subsystem {}: response with sequence number {} dropped, expected {}",
						commData.getAccessPointId(), subsystemType, sequenceNumber,
						commData.getSequenceCounter(this).getCounter());
				return;
			}
			HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
					commData.getTransactionID(subsystemType), subsystemType);
			switch (message.get()) {
			case 0:
				response.setResponsetype(HMIPTRXResponseType.ERROR);
				break;
			case 1:
				response.setResponsetype(HMIPTRXResponseType.ACK);
				response.setCommandSuccess(parseResponseData(message, response, commData));
				break;
			case 2:
				response.setResponsetype(HMIPTRXResponseType.BUSY);
				response.setBusy(true);
				break;
			case 3:
				response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
				break;
			default:
				response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
				break;
			}
			for (IResponseListener listener : responselistenerList) {
				listener.responseReceived(response);
			}
		}
	}

	/**
	 * Reads the data of an ACK response into the response; the command answered is at index 2 of the command buffer.
	 *
	 * @return false if the data does not fit the command
	 */
	protected boolean parseResponseData(ByteBuffer data, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
		return true;
	}
}
