package de.eq3.cbcs.lib.hmiptrxcommadapter.dto;

/**
 * The TRX's answer to "get connection data": the websocket key encrypted for the access point and the data the key
 * server checks it with.
 */
public class ConnectionData {

	private final byte[] apEncWsk;
	private final byte[] apEncMic;
	private final byte[] otkEncMic;
	private final byte[] acNonce;
	private final byte[] acOtk;

	public ConnectionData(byte[] apEncWsk, byte[] apEncMic, byte[] otkEncMic, byte[] acNonce, byte[] acOtk) {
		this.apEncWsk = apEncWsk;
		this.apEncMic = apEncMic;
		this.otkEncMic = otkEncMic;
		this.acNonce = acNonce;
		this.acOtk = acOtk;
	}

	public byte[] getApEncWsk() {
		return apEncWsk;
	}

	public byte[] getApEncMic() {
		return apEncMic;
	}

	public byte[] getOtkEncMic() {
		return otkEncMic;
	}

	public byte[] getAcNonce() {
		return acNonce;
	}

	public byte[] getAcOtk() {
		return acOtk;
	}
}
