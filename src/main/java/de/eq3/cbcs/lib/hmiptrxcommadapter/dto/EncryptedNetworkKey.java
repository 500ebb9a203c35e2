package de.eq3.cbcs.lib.hmiptrxcommadapter.dto;

/**
 * A network (or backbone) key as the TRX hands it out for a key exchange: encrypted twice, with the MICs, nonces and
 * the one-time key belonging to it.
 */
public class EncryptedNetworkKey {

	private byte[] encNwk2;
	private byte[] micNwk2;
	private byte[] micNwk;
	private byte[] nonceNwk;
	private byte[] nonceNwk2;
	private byte[] otk;

	public EncryptedNetworkKey(byte[] encNwk2, byte[] micNwk2, byte[] micNwk, byte[] nonceNwk, byte[] nonceNwk2, byte[] otk) {
		this.encNwk2 = encNwk2;
		this.micNwk2 = micNwk2;
		this.micNwk = micNwk;
		this.nonceNwk = nonceNwk;
		this.nonceNwk2 = nonceNwk2;
		this.otk = otk;
	}

	public byte[] getEncNwk2() {
		return encNwk2;
	}

	public void setEncNwk2(byte[] encNwk2) {
		this.encNwk2 = encNwk2;
	}

	public byte[] getMicNwk2() {
		return micNwk2;
	}

	public void setMicNwk2(byte[] micNwk2) {
		this.micNwk2 = micNwk2;
	}

	public byte[] getMicNwk() {
		return micNwk;
	}

	public byte[] getNonceNwk() {
		return nonceNwk;
	}

	public byte[] getNonceNwk2() {
		return nonceNwk2;
	}

	public void setNonceNwk2(byte[] nonceNwk2) {
		this.nonceNwk2 = nonceNwk2;
	}

	public byte[] getOtk() {
		return otk;
	}
}
