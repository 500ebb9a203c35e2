/*
 * Handles the common subsystem of the TRX, which carries identify events and general commands:
 * identify, SGTIN, and switching between bootloader and application. An identify event is decoded
 * to a string, checked against the known strings in CommonCommand and passed with the access point
 * id to every identify listener. Responses take the same path as in the bootloader subsystem:
 * sequence number and subsystem must match the stored command, the status byte sets the type, and
 * on ACK the payload is decoded by the command last sent before all response listeners are called.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * The Class CommonSubsystem
 *
 */
public class CommonSubsystem extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CommonSubsystem.class);
	

    /**
     * Adding the same listener twice registers it once, call order is unspecified, and every
     * access locks on the set.
     */
    Set<IIdentifyEventListener> identifyListenerSet = new HashSet<IIdentifyEventListener>();

    
    public CommonSubsystem() {
        // Passes subsystem type -2 to SubSystem, which is used to match responses against the
        // stored command.
        super((byte) -2);
    }

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
	        
	    // The first byte from the current position is the sequence number; the next is the command
	    // code.
	    byte sequenceNumber = message.get();
	    
	    switch (message.get()) {
		case CommonCommand.IDENTIFY_EVENT:
			logger.debug("Identify event");
			// copy received data to temporary buffer
			ByteBuffer temp = ByteBuffer.allocate(message.remaining());
			temp.put(message);
			
			// Decoded with the platform default charset.
			String identifyString = new String(temp.array());
			// check if correct identify string do be handled
			if (identifyString.equals(CommonCommand.identifyStringBootloader) 
			        || identifyString.equals(CommonCommand.identifyStringBootloaderProduction) 
					|| identifyString.equals(CommonCommand.identifyStringApplication) 
					|| identifyString.equals(CommonCommand.identifyStringApplicationProduction) 
					|| identifyString.equals(CommonCommand.identifyStringDualApplication) 
					|| identifyString.equals(CommonCommand.identifyStringHmIPWBootloader) 
					|| identifyString.equals(CommonCommand.identifyStringHmIPWBootloader2) 
					|| identifyString.equals(CommonCommand.identifyStringHmIPWApplication)
					|| identifyString.equals(CommonCommand.identifyStringHmIPWApplication2)
					|| identifyString.equals(CommonCommand.identifyStringHmIPWApplication3)) {
				if (logger.isDebugEnabled()) {
				    logger.debug("identify message: " + identifyString);
				}
				this.fireIdentifyEvent(commData.getAccessPointId(), identifyString);
			} else {
				logger.error("wrong / unhandled identify message "  + identifyString);
			}
			break;

		case CommonCommand.RESPONSE:
            // Listeners run while the list is locked. With no listeners, or on a sequence or
            // subsystem mismatch, the response is discarded.
            synchronized (responselistenerList) {
                if (responselistenerList.size() > 0) {
                
                    HMIPTRXCommAdapterResponse response = 
                            new HMIPTRXCommAdapterResponse(commData.getAccessPointId(), 
                                                           commData.getTransactionID(getSubsystemType()),
                                                           getSubsystemType());
    
    
                    // parse response
    
                    // subsystem, sequence number and command matching?
                    if (sequenceNumber == commData.getSequenceCounter(this).getCounter() &&
                        commData.getCommand(this).getSubsystem() == getSubsystemType() ) {
                            
                        switch (message.get()) {
                        case 0:
                            response.setResponsetype(HMIPTRXResponseType.ERROR);
                            // Reasons are set only with debug logging on, so otherwise
                            // getErrorReason stays null.
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("CommonCommand response error");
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
			default:
				logger.warn("Unknown command");
				break;
		}

	}
	
   private boolean parsResponseData(ByteBuffer responseData, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
        
        // The decoder is chosen by byte index 2 of this subsystem's stored command buffer, so
        // preparing another command before the reply is handled changes which decoder runs.
        switch (commData.getCommand(this).getMessage().get(2)) {
	   	 case CommonCommand.GET_IDENTIFY:
	   		 // GET_IDENTIFY accepts any non-empty payload and returns it as a default-charset
	   		 // String; an empty payload fails.
	   		 if (responseData.hasRemaining()) {
	   		 	ByteBuffer temp = ByteBuffer.allocate(responseData.remaining());
				temp.put(responseData);
				String identifySring = new String(temp.array());
				response.setResponsedata(identifySring);
				return true;
			} else {
				return false;
			}
	   	 case CommonCommand.GET_SGTIN:
	    		 // GET_SGTIN needs exactly 12 bytes, returned as a raw byte array; e.g. 11 bytes
	    		 // fails and logs the count.
	    		 if (responseData.remaining() == 12) {
	    		 	ByteBuffer temp = ByteBuffer.allocate(responseData.remaining());
					temp.put(responseData);
					response.setResponsedata(temp.array());
					return true;
				} else  {
					logger.debug("expected 12 bytes but was " + responseData.remaining() + "bytes");
					return false;
				}
	   		 
        // START_BOOTLOADER, START_APPLICATION and any other command are not checked and count as
        // success on ACK.
        default:
           return true;
       }
    }

   /**
    * Each reply returns through handleMessage as RESPONSE and is matched against the sequence
    * counter current at that time.
    */
   public void getSGTIN(CommunicationData commData) throws Exception {
       this.sendDatalessCommand(CommonCommand.GET_SGTIN, commData);
	}

	public void startBootloader(CommunicationData commData) throws Exception {
		this.sendDatalessCommand(CommonCommand.START_BOOTLOADER, commData);
	}

	public void getIdentify(CommunicationData commData) throws Exception {
		this.sendDatalessCommand(CommonCommand.GET_IDENTIFY, commData);
	}

	public void StartApplication(CommunicationData commData) throws Exception {
		this.sendDatalessCommand(CommonCommand.START_APPLICATION, commData);
	}


	public void addIdentifyReceivedListener(
			IIdentifyEventListener identifyListener) {
		synchronized (this.identifyListenerSet) {
			this.identifyListenerSet.add(identifyListener);
		}
	}

	public void removeIdentifyReceivedListener(
			IIdentifyEventListener identifyListener) {
		synchronized (this.identifyListenerSet) {
			this.identifyListenerSet.remove(identifyListener);
			
		}
	}
	
	/**
	 * Without an argument, removes every identify listener.
	 */
	public void removeIdentifyReceivedListener() {
		synchronized (this.identifyListenerSet) {
			this.identifyListenerSet.clear();
			
		}
	}

	/**
	 * Listeners run with the set locked; a listener must not add or remove identify listeners
	 * inside the callback, or the HashSet iterator throws ConcurrentModificationException.
	 */
	private void fireIdentifyEvent(String accessPointId, String identifyString) {
		synchronized (this.identifyListenerSet) {
			for (IIdentifyEventListener listener : this.identifyListenerSet) {
				listener.IdentifyReceived(accessPointId, identifyString);
			}
		}
	}

}
