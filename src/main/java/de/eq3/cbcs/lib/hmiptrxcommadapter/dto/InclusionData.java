package de.eq3.cbcs.lib.hmiptrxcommadapter.dto;

/**
 * The TRX's answer to "get inclusion data": the network key encrypted for the joining device and the data the key
 * server checks it with.
 */
public class InclusionData {

	private final byte[] apEncNwk;
	private final byte[] apEncMic;
	private final byte[] otkEncMic;
	private final byte[] nonceAP;
	private final byte[] otkAP;

	public InclusionData(byte[] apEncNwk, byte[] apEncMic, byte[] otkEncMic, byte[] nonceAP, byte[] otkAP) {
		this.apEncNwk = apEncNwk;
		this.apEncMic = apEncMic;
		this.otkEncMic = otkEncMic;
		this.nonceAP = nonceAP;
		this.otkAP = otkAP;
	}

	public byte[] getApEncNwk() {
		return apEncNwk;
	}

	public byte[] getApEncMic() {
		return apEncMic;
	}

	public byte[] getOtkEncMic() {
		return otkEncMic;
	}

	public byte[] getNonceAP() {
		return nonceAP;
	}

	public byte[] getOtkAP() {
		return otkAP;
	}
}
