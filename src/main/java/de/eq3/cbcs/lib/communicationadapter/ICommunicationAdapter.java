package de.eq3.cbcs.lib.communicationadapter;

/**
 * Describes an interface for a communication adapter.
 * <p>
 * The communication adapter provides methods to send protocol frames and to register event listeners.
 * 
 */
public interface ICommunicationAdapter {

	/**
	 * Sends the Hmip frame through commandgateway with associated access point id and transaction id and automatically
	 * determines the
	 * HF or LF subsystem based on whether the BurstMode is LazyRSSI. For LazyRSSI the LF subsystem will be choosen,
	 * otherwise HF.
	 * 
	 * @param hmipFrameData
	 * @param burstMode
	 * @param AccessPointId
	 * @param transactionId
	 * @throws Exception
	 */
	public void sendProtocolFrame(byte[] hmipFrameData, BurstMode burstMode, String AccessPointId, int transactionId)
			throws Exception;

	/**
	 * Sends the Hmip frame through given commandgateway with associated access point id and transaction id
	 * 
	 * @param hmipFrameData
	 * @param subSystemType
	 * @param burstMode
	 * @param AccessPointId
	 * @param transactionId
	 * @throws Exception
	 */
	public void sendProtocolFrame(byte[] hmipFrameData, int subSystemType, BurstMode burstMode, String AccessPointId,
			int transactionId) throws Exception;

	/**
	 * Adds an Event Listener to get informed if there is a new protocol frame
	 * 
	 * @param evl
	 */
	public void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener evl);

	/**
	 * Removes an Event Listener which was added before
	 * 
	 * @param eventListener
	 */
	public void removeProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener eventListener);


	/**
	 * Adds an Event Listener to get informed if there is a new identify event received
	 * 
	 * @param identifyEventListener
	 */
	public void addIdentifyReceivedListener(IIdentifyEventListener identifyEventListener);

	/**
	 * Removes an Event Listener which was added before
	 * 
	 * @param eventListener
	 */
	public void removeIdentifyReceivedListener(IIdentifyEventListener eventListener);

	
	
	/**
	 * Adds an Event Listener to get informed if there is a new event received
	 * 
	 * @param dcEventListener
	 */
	public void addDutyCycleEventListener(IDutyCycleEventListener dcEventListener);

	/**
	 * Removes an Event Listener which was added before
	 * 
	 * @param eventListener
	 */
	public void removeDutyCycleEventListener(IDutyCycleEventListener eventListener);
	
	
	/**
	 * Adds an Event Listener to get informed if there is a new event received
	 * 
	 * @param csEventListener
	 */
	public void addCarrierSenseEventListener(ICarrierSenseEventListener csEventListener);

	/**
	 * Removes an Event Listener which was added before
	 * 
	 * @param eventListener
	 */
	public void removeCarrierSenseEventListener(ICarrierSenseEventListener eventListener);

	
	/**
	 * Adds an {@link ILowLevelMacWiredRxEventListener} listener to receive WiredRx events
	 * 
	 * @param llmwEventListener
	 */
	public void addLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener llmwEventListener);

	/**
	 * Removes an {@link ILowLevelMacWiredRxEventListener} listener which was added before
	 * 
	 * @param llmwEventListener
	 */
	public void removeLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener llmwEventListener);

	
	/**
	 * Adds an {@link ILowLevelMacRxEventListener} to get informed if there is a new event received
	 * 
	 * @param llmrEventListener
	 */
	public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener llmrEventListener);

	/**
	 * Removes an {@link ILowLevelMacRxEventListener} which was added before
	 * 
	 * @param llmrEventListener
	 */
	public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener llmrEventListener);
	
	
	
	
	
	/**
	 * ROUTING_OVER_THE_AIR 
	 * 	
	 * Sends the Hmip frame through Routing Command
	 * gateway with associated access point id and transaction id
	 * 
	 * @param hmipFrameData
	 * @param accessPointId
	 * @param transactionId
	 * @throws Exception
	 */
	public void sendRoutingProtocolFrame(byte[] hmipFrameData, String accessPointId, int transactionId) throws Exception; 
	

    /**
     * ROUTING_OVER_THE_AIR 
     * 
     * Adds an Event Listener to get informed if there is a new protocol frame
     * 
     * @param evl
     */
	public void addRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener evl);
	

    /**
     * ROUTING_OVER_THE_AIR 
     * 
     * Removes an Event Listener which was added before
     * 
     * @param eventListener
     */
	public void removeRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener eventListener);

}
