/*
 * Carries the TRX response type of an OTAU answer and the id of the access point it came from;
 * both fields are final.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public class OtauResponseEventArgs {

	private final HMIPTRXResponseType responseType;
	private final String accessPointId;

	public OtauResponseEventArgs(HMIPTRXResponseType responseType, String accessPointId) {
		this.responseType = responseType;
		this.accessPointId = accessPointId;
	}

	public HMIPTRXResponseType getResponseType() {
		return responseType;
	}

	public String getAccessPointId() {
		return accessPointId;
	}
}
