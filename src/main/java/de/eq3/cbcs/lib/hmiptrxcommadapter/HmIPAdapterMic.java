package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The adapter's MIC and the nonce it was made with.
 */
public class HmIPAdapterMic {

	private final byte[] mic;
	private final byte[] nonce;

	public HmIPAdapterMic(byte[] mic, byte[] nonce) {
		this.mic = mic;
		this.nonce = nonce;
	}

	public byte[] getMic() {
		return mic;
	}

	public byte[] getNonce() {
		return nonce;
	}
}
