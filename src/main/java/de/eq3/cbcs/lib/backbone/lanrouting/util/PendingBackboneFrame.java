package de.eq3.cbcs.lib.backbone.lanrouting.util;

public class PendingBackboneFrame {
	
	private final int taskId;
	private final byte[] frameData;
	private final String accessPointId;
	private final String id;
	private final int retryCounter;
	/**
	 * Stays null until setBackboneAddress is called.
	 */
	private byte[] backboneAddress;

	
	
	
	public PendingBackboneFrame(int taskId, byte[] frameData, String accessPointId, int retryCounter) {
		super();
		this.taskId = taskId;
		this.frameData = frameData;
		this.accessPointId = accessPointId;
		this.retryCounter = retryCounter;
		// The id is the access point id with the task id in hex appended, without a separator. For
		// example, "AP1" and task 26 give "AP11a".
		this.id = this.accessPointId + Integer.toHexString(taskId);
	}

	/**
	 * @return the taskId
	 */
	public int getTaskId() {
		return taskId;
	}

	/**
	 * @return the frameData
	 */
	public byte[] getFrameData() {
		return frameData;
	}

	/**
	 * @return the accessPointId
	 */
	public String getAccessPointId() {
		return accessPointId;
	}

	/**
	 * @return the retryCounter
	 */
	public int getRetryCounter() {
		return retryCounter;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the backboneAddress
	 */
	public byte[] getBackboneAddress() {
		return backboneAddress;
	}

	/**
	 * @param backboneAddress the backboneAddress to set
	 */
	public void setBackboneAddress(byte[] backboneAddress) {
		this.backboneAddress = backboneAddress;
	}
	
	

}
