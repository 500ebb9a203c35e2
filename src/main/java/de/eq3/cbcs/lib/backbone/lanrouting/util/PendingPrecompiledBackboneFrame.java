/*
 * Holds an already built backbone header and payload addressed to one access point. Each instance
 * gets a random UUID string as its id, so two instances with identical contents still have
 * distinct ids.
 */
package de.eq3.cbcs.lib.backbone.lanrouting.util;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneHeader;

import java.util.UUID;

public class PendingPrecompiledBackboneFrame {
	
	private final String id;
	private final String accessPointId;
	private final BackboneHeader header;
	private final byte[] payload;
	
	
	
	public PendingPrecompiledBackboneFrame(String accessPointId, BackboneHeader header, byte[] payload) {
		super();
		// A fresh random id is made on each construction and is not derived from the header,
		// payload or access point.
		this.id = UUID.randomUUID().toString();
		this.accessPointId = accessPointId;
		this.header = header;
		this.payload = payload;
	}
	
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @return the accessPointId
	 */
	public String getAccessPointId() {
		return accessPointId;
	}
	/**
	 * @return the header
	 */
	public BackboneHeader getHeader() {
		return header;
	}
	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}
	
	
	
	

}
