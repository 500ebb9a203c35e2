package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Describes the HMIP TRX responses.
 * <p>
 * This class is just a structure to hold all relevant response data.
 *
 */
public class HMIPTRXCommAdapterResponse {
	/**
	 * If no new response data a available, false is set. Also if the TRX responses with BUSY
	 */
	private boolean commandSuccess;
	/**
	 * Only the BUSY branch of a response handler sets this to true, and it leaves commandSuccess
	 * false.
	 */
	private boolean busy;
	private Object responsedata;
	private String errorReason;
	private final String accessPointId;
	/**
	 * This is -1 when no transaction was recorded for the subsystem;
	 * CommunicationData.getTransactionID returns -1 in that case.
	 */
	private final int transactionId;
    private HMIPTRXResponseType responsetype;
    private final byte subsystemType;
    
	/**
	 * Creates a new response object.
	 * <p>
     * If transaction are not needed, -1 could be given.
     * 
	 * @param accessPointId the access point id of the TRX responding
	 * @param transactionId id of the transaction this response associates with
	 * @param subsystemType the subsystem the response belongs to
	 */
	public HMIPTRXCommAdapterResponse(String accessPointId, int transactionId, byte subsystemType) {
	    // A new response starts as failed and not busy. The response type, data and error reason
	    // stay null until a handler sets them.
	    this.transactionId = transactionId;
	    this.accessPointId = accessPointId;
        this.commandSuccess = false;
        this.busy = false;
        this.subsystemType = subsystemType;
	}

	/**
	 * This returns null if no handler has classified the response.
	 */
	public HMIPTRXResponseType getResponsetype() {
		return responsetype;
	}
	
	public void setResponsetype(HMIPTRXResponseType responsetype) {
		this.responsetype = responsetype;
	}

	/**
	 * Returns the content of the response if there is any.
	 * <p>
	 * If there is no content e.g. ACK without data, null is returned. The user must do a cast to the correct data
	 * depending on the command where this response belongs to.
	 * 
	 * @return
	 */
	public Object getResponsedata() {
		return responsedata;
	}

	public void setResponsedata(Object responsedata) {
		this.responsedata = responsedata;
	}

	/**
	 * Returns if the TRX has responsed with BUSY.
	 * 
	 * @return true if the TRX responsed with BUSY, otherwise false.
	 */
	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Returns if the command has been answered successfully.
	 * 
	 * @return
	 */
	public boolean isCommandSuccess() {
		return commandSuccess;
	}

	public void setCommandSuccess(boolean commandSuccess) {
		this.commandSuccess = commandSuccess;
	}

	/**
	 * Bootloader and CommonSubsystem fill this only when debug logging is enabled, so it can be
	 * null even when the command failed.
	 */
	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}
	
	/**
	 * Returns the access point id the response has been send from.
	 *  
	 * @return
	 */
	public String getAccessPointId() {
		return accessPointId;
	}

	/**
	 * Returns the transaction id which has been transported.
	 * @return
	 */
    public int getTransactionId() {
        return transactionId;
    }

    public byte getSubsystemType() {
        return subsystemType;
    }

}
