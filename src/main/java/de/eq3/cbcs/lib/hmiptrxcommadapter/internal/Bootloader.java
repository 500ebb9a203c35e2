/*
 * Handles the bootloader subsystem of the TRX. Outgoing commands are built in this subsystem's
 * reusable Command buffer, which CommunicationData holds, and are sent through the inherited
 * SubSystem framing. A RESPONSE is accepted only if its sequence number equals the subsystem's
 * current SequenceCounter value and the stored command belongs to this subsystem. Its status byte
 * sets the response type; on ACK, parsResponseData decodes the payload according to the command
 * last sent, and the result goes to every response listener.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;

/**
 * The Class Bootloader.
 */
public class Bootloader extends SubSystem {

    /**
     * The Bootloader subsystem
     */
    public Bootloader() {
        // Passes subsystem type 0 to SubSystem; responses are matched against the stored command's
        // subsystem through getSubsystemType.
        super((byte) 0);
    }

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(Bootloader.class);

    
	IIdentifyEventListener identifyListener;
    
	
	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		// Reads from the buffer's current position: first the sequence number, then the command
		// code; for RESPONSE, a status byte and any payload follow.
		byte sequenceNumber = message.get();
    	switch (message.get()) {
		case BootloaderCommand.RESPONSE:
			// The response is built and dispatched while the listener list is locked. With no
			// listeners, or with a sequence or subsystem mismatch, the message is dropped without
			// a log entry.
			synchronized (responselistenerList) {
				if (responselistenerList.size() > 0) {
				
					HMIPTRXCommAdapterResponse response = 
							new HMIPTRXCommAdapterResponse(commData.getAccessPointId(), 
														   commData.getTransactionID(getSubsystemType()),
							                               getSubsystemType());

					logger.debug("Bootloader response");

					// parse response

					// subsystem, sequence number and command matching?
					if (sequenceNumber == commData.getSequenceCounter(this).getCounter() &&
						commData.getCommand(this).getSubsystem() == getSubsystemType() ) {
							
						switch (message.get()) {
						case 0:
							response.setResponsetype(HMIPTRXResponseType.ERROR);
							// Error reasons are set only when debug logging is on, so otherwise
							// getErrorReason returns null.
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response error");
							}
							break;
						case 1:
							response.setResponsetype(HMIPTRXResponseType.ACK);
							if (this.parsResponseData(message, response, commData)) {
								response.setCommandSuccess(true);
								
							} else {
								if (logger.isDebugEnabled()) {
									response.setErrorReason("Parsing response data failed");
								}
							}
							break;
						case 2:
							response.setResponsetype(HMIPTRXResponseType.BUSY);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response busy");
							}
							response.setBusy(true);
							
							break;
						case 3:
							response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
							if (logger.isDebugEnabled()) {
								response.setErrorReason("Bootloader response input wrong");
							}
							break;
						default:
							response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
				            if (logger.isDebugEnabled()) {
			                    response.setErrorReason("Bootloader response unknown response code");
				            }
							break;
						}
	
						// send response
						for (IResponseListener listener : responselistenerList) {
							listener.responseReceived(response);
						}
					}
					
				}
			}
			break;
			
		// UPDATE_FRAME and GET_VERSION arriving from the TRX are ignored.
		case BootloaderCommand.UPDATE_FRAME:
			break;
	
		case BootloaderCommand.GET_VERSION:
			break;
		
		default:
			logger.warn("Unknown bootloader command");
			break;
		}
	}
	
	private boolean parsResponseData(ByteBuffer responseData, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
		// The decoder is chosen by the byte at absolute index 2 of this subsystem's stored command
		// buffer, so that buffer must still hold the sent command when the reply arrives.
		switch (commData.getCommand(this).getMessage().get(2)) {
		case BootloaderCommand.GET_VERSION:
			if (responseData.remaining() == 3) {
				// Exactly three payload bytes become a dotted string, e.g. bytes 1, 4, 2 give
				// "1.4.2"; any other length fails the parse.
				String version = responseData.get() + "." + responseData.get()+ "." + responseData.get(); 
				response.setResponsedata(version);
				return true;
			} else {
				return false;
			}
		
		case BootloaderCommand.UPDATE_FRAME:
		default:
			return true;
		}

	}

	public void sendUpdateFrame(ByteBuffer frameData, CommunicationData commData) throws Exception {

		Command command = commData.getCommand(this);

		/*
		 * Initialize the command frame. The max size is:
		 * header + lenth + subsystem + sequence counter + command + frame data + payload + crc
		 */
		if (command.getMessage().capacity() < frameData.capacity() + 10 ) {
			command.generateMessageBuffer(frameData.capacity() + 10);
		}
		// The header is written first, then the command byte and frame data, then the frame is
		// sent; put(frameData) copies from frameData's position to its limit and advances that
		// position.
		this.prepareFrameBuffer(command.getMessage(), commData.getSequenceCounter(this));

		// prepare command data
		// write command
		command.getMessage().put(BootloaderCommand.UPDATE_FRAME);
		command.getMessage().put(frameData);

		// send the message
		this.writeFrame(commData);


	}

	public void getVersion(CommunicationData commData) throws Exception {
		this.sendDatalessCommand(BootloaderCommand.GET_VERSION, commData);
	}
    
}
