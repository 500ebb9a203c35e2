package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IHomeMaticFrame;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.routing.MulticastFilter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * This subsystem allows to configure an routing capable coprocessor to
 * communicate to an SNC. The Frames can then be forwarded transparently to the
 * IP stack.
 */

public class RoutingSubsystem extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(RoutingSubsystem.class);

	private Set<IProtocolFrameReceivedEventListener> protocolFrameListener = new HashSet<IProtocolFrameReceivedEventListener>();

	public RoutingSubsystem() {
		super((byte) 0x0A);
	}

	/**
	 * Handles received messages from the host CoProcessor.
	 * 
	 * @param message
	 *            Message from the host CoProcessor
	 * @param commData
	 *            Communcation identifier for the sender
	 */
	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {

		byte seqId = message.get();
		byte commandId = message.get();

		switch (commandId) {
		case 0x03: // routing response
			synchronized (responselistenerList) {
				if ( responselistenerList.size() > 0 ) {
					HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(
							commData.getAccessPointId(), commData.getTransactionID(getSubsystemType()), getSubsystemType());

					byte responseType = message.get();
					logger.trace("AP {}: routing subsystem response {}",
							response.getAccessPointId(), responseType);

					if (seqId == commData.getSequenceCounter(this).getCounter()
							&& commData.getCommand(this).getSubsystem() == this
									.getSubsystemType()) {

						switch (responseType) {
						case 1: // ACK

							response.setResponsetype(HMIPTRXResponseType.ACK);
							if (parsResponseData(message, response, commData) == true) {
								response.setCommandSuccess(true);
							} else {
								if (logger.isDebugEnabled()) {
									response.setErrorReason("Routing response unable to pars response data");
								}

							}

							break;

						case 2: // BUSY
							response.setResponsetype(HMIPTRXResponseType.BUSY);
							response.setBusy(true);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Routing response busy");
							}

							break;

						case 3: // WRONG_INPUT
							response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Routing response input error");
							}
							break;

						case 0: // ERROR
							response.setResponsetype(HMIPTRXResponseType.ERROR);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Routing response error");
							}
							break;

						default:
							response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Routing response unknown");
							}
							break;

						}

						for (IResponseListener listener : responselistenerList) {
							listener.responseReceived(response);
						}

					} else {
						logger.debug(
								"AP {}: routing subsystem response could not be checked, other command {} is active counter {} : {}",
								new Object[] { response.getAccessPointId(),
										commData.getCommand(this).getSubsystem(),
										seqId,
										commData.getSequenceCounter(this)
												.getCounter() });
					}

				}
				break;
			}

		case 0x0B: // IP frame received

			if (logger.isTraceEnabled()) {
				message.mark();
				StringBuilder builder = new StringBuilder();
				while (message.hasRemaining()) {
					builder.append(String.format("%02x ", message.get()));
				}
				logger.trace("IP Frame received: " + builder.toString());
				message.reset();
			}

			ByteBuffer frameData = ByteBuffer.allocate(message.remaining());
			frameData.put(message);
			frameData.flip();
			HomeMaticIPFrame frame = new HomeMaticIPFrame(frameData);
			this.fireRoutingProtocolFrameReceivedEvent(commData, frame);

			break;

		case 0x0C: // SNC Address received

			int snc = 0;
			for (int i = 0; i < 3; i++) {
				snc = snc << 8 | (message.get() & 0xFF);
			}

			break;

		default:
			logger.warn("AP {}: Unknown routing command",
					commData.getAccessPointId());
			break;
		}
	}

	/**
	 * Set the SNC address to use.
	 * 
	 * @param sncAddress
	 *            the SNC address to set.
	 * @param commData
	 *            The communication settings to use for this command
	 * @throws Exception
	 *             Exception trown in case of an error
	 */
	public void setSNCAddress(int sncAddress, CommunicationData commData)
			throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);

		command.getMessage().put((byte) 0x01);
		command.getMessage().put((byte) ((sncAddress >> 16) & 0xff));
		command.getMessage().put((byte) ((sncAddress >> 8) & 0xff));
		command.getMessage().put((byte) ((sncAddress >> 0) & 0xff));

		writeFrame(commData);
	}

	/**
	 * Enable or disable the routing functionality.
	 * 
	 * @param enable
	 *            true to enable routing, flase to disable routing
	 * @param commData
	 *            the communication data
	 * @throws Exception
	 *             Exeption thron in case of an error
	 */
	public void enableRouting(boolean enable, CommunicationData commData)
			throws Exception {
		prepareFrameBuffer(commData);
		commData.getCommand(this).getMessage().put((byte) 0x02);
		commData.getCommand(this).getMessage().put((byte) (enable ? 0x01 : 0x00));
		writeFrame(commData);
	}

	/**
	 * Get's the routing key.
	 * @param routingKeyBase the routing key base
	 * @param commData Communication data instance
	 * @throws Exception Exception thron in case of an error
	 */
	public void getRoutingKey(byte[] routingKeyBase, CommunicationData commData)
			throws Exception {
		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);

		command.getMessage().put((byte) 0x08);
		command.getMessage().put(routingKeyBase);

		writeFrame(commData);
	}

	/**
	 * Get's the currently assigned SNC routing address.
	 * @param commData communication data instance
	 * @throws Exception Exception thron in case of an error
	 */
	public void getRouterAddress(CommunicationData commData) throws Exception {
		sendDatalessCommand((byte) 0x09, commData);
	}

	/**
	 * Add's an multicast routing filter entry.
	 * @param multicastFilter the entry to add
	 * @param commData communication data instance
	 * @throws Exception Exception thron in case of an error
	 */
	public void addMulticastFilter(MulticastFilter multicastFilter,
			CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		commData.getCommand(this).getMessage().put((byte) 0x06);
		multicastFilter.fillByteBuffer(commData.getCommand(this).getMessage());
		writeFrame(commData);
	}

	/**
	 * Sends a Routing Protocol frame to the HMIP-TRX.
	 * 
	 * @param frameData
	 *            complete frame data including srcAdress,destAddress
	 * @param commData
	 *            Data instance
	 * @throws Exception
	 *             thron in case of an error
	 */
	public void sendRoutingProtocolFrame(byte[] frameData,
			CommunicationData commData) throws Exception {

		prepareFrameBuffer(commData);
		Command command = commData.getCommand(this);

		command.getMessage().put((byte) 0x0A);
		command.getMessage().put(frameData);

		writeFrame(commData);
	}

	private boolean parsResponseData(ByteBuffer responseData,
			HMIPTRXCommAdapterResponse response, CommunicationData commData) {

		switch (commData.getCommand(this).getMessage().get(2)) {
		case 9: // get router address
			if( responseData.remaining() == 3 ) {
				int snc = 0;
				for (int i = 0; i < 3; i++) {
					snc = snc << 8 | (responseData.get() & 0xFF);
				}
				response.setResponsedata(new Integer(snc));			
				return true;				
			} else {
				logger.warn("expected 3 byte but was " + responseData.remaining()+ "bytes");
				return false;
			}
		case 8: // get routing key
			if( responseData.remaining() == 16 ) {
				byte[] routingKey = new byte[16];
				responseData.get(routingKey);
				response.setResponsedata(routingKey);	
				logger.warn("Received routing key");
				return true;
			} else {
				logger.warn("expected 16 byte but was " + responseData.remaining()+ "bytes");
				return false;
			}
		}		
		// response data ok
		return true;
	}

	/**
	 * This method will fire an routing protocol frame event!
	 * 
	 * @param commData
	 *            communication data of the sender
	 * @param homematicFrame
	 *            the received frame
	 */
	private void fireRoutingProtocolFrameReceivedEvent(
			CommunicationData commData, IHomeMaticFrame homematicFrame) {

		synchronized (protocolFrameListener) {
			for (IProtocolFrameReceivedEventListener l : protocolFrameListener) {
				l.frameReceived(this, new ProtocolFrameReceivedEventArgs(
						homematicFrame, commData.getAccessPointId()));
			}
		}
	}

	public void addRoutingProtocolFrameReceivedListener(
			IProtocolFrameReceivedEventListener l) {
		synchronized (protocolFrameListener) {
			this.protocolFrameListener.add(l);
		}
	}

	public void removeRoutingProtocolFrameReceivedListener(
			IProtocolFrameReceivedEventListener l) {
		synchronized (protocolFrameListener) {
			this.protocolFrameListener.remove(l);
		}
	}

	public void removeRoutingProtocolFrameReceivedListener() {
		synchronized (protocolFrameListener) {
			this.protocolFrameListener.clear();
		}
	}
}
