/*
 * Holds state for one backbone address: the last sequence number (0 until set), an expected
 * validation response, the owning access point and a queue of frames waiting for that device. The
 * getters and setters expose these fields with no checks. The queue is a ConcurrentLinkedDeque, so
 * several threads can add and poll frames without extra locking.
 */
package de.eq3.cbcs.lib.backbone.lanrouting.util;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class BackboneDeviceData {
	
	private final String backboneAddress;
	private long lastSequenceNumber = 0;
	private long expectedValidationResponse;
	private final ShareableHMIPAccessPoint accessPoint;
	private final Queue<BackboneFrame> queuedFrames;
	

	public BackboneDeviceData(String backboneAddress, ShareableHMIPAccessPoint accessPoint) {
		this.queuedFrames = new ConcurrentLinkedDeque<BackboneFrame>();
		this.backboneAddress = backboneAddress;
		this.accessPoint = accessPoint;
	}

	
	
	
	public String getBackboneAddress() {
		return backboneAddress;
	}
	
	/**
	 * is 0 when fresh started
	 * @return the lastSequenceNumber
	 */
	public long getLastSequenceNumber() {
		return lastSequenceNumber;
	}

	/**
	 * @return the expectedValidationResponse
	 */
	public long getExpectedValidationResponse() {
		return expectedValidationResponse;
	}
	/**
	 * @param expectedValidationResponse the expectedValidationResponse to set
	 */
	public void setExpectedValidationResponse(long expectedValidationResponse) {
		this.expectedValidationResponse = expectedValidationResponse;
	}

	/**
	 * 
	 * @param lastSequenceNumber the lastSequenceNumber to set
	 */
	
	public void setLastSequenceNumber(long lastSequenceNumber) {
		this.lastSequenceNumber = lastSequenceNumber;
	}

	/**
	 * @return the accessPoint
	 */
	public ShareableHMIPAccessPoint getAccessPoint() {
		return accessPoint;
	}
	
	/**
	 * Returns the live queue, not a copy, so callers enqueue and drain it in place.
	 */
	public Queue<BackboneFrame> getQueuedFrames() {
		return queuedFrames;
	}

}
