/*
 * Immutable bundle of a backbone header, its payload bytes and a flag telling whether the frame
 * needs a backbone acknowledgement. BackboneDeviceData queues frames of this type.
 */
package de.eq3.cbcs.lib.backbone.lanrouting.util;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneHeader;

public class BackboneFrame {
	
	private final BackboneHeader backboneHeader;
	/**
	 * Stored and returned as the same array reference, so changing the array after construction
	 * changes the frame.
	 */
	private final byte[] payload;
	private final boolean backboneAckNeeded;

	
	
	public BackboneFrame(BackboneHeader backboneHeader, byte[] payload, boolean backboneAckNeeded) {
		this.backboneHeader = backboneHeader;
		this.payload = payload;
		this.backboneAckNeeded = backboneAckNeeded;
	}



	/**
	 * @return the backboneHeader
	 */
	public BackboneHeader getBackboneHeader() {
		return backboneHeader;
	}



	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}



	/**
	 * @return the backboneAckNeeded
	 */
	public boolean isBackboneAckNeeded() {
		return backboneAckNeeded;
	}
	

}
