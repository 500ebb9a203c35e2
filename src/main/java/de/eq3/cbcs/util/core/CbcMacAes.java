/*
 * Builds AES-CCM from single-block AES encryption: a CTR keystream for encryption and a CBC-MAC
 * for the integrity code. Both take their blocks from the same 13-byte nonce, with counter 0
 * masking the MIC and counters 1 onward for the data. A MIC and a ciphertext made with one key and
 * nonce therefore form one CCM message. The network key exchange helpers first build that nonce
 * from an SGTIN and a short nonce, then reuse the same two operations.
 */
package de.eq3.cbcs.util.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CCM (RFC 3610) with a 13-byte nonce: CTR encryption and the CBC-MAC message integrity code of
 * the HomeMatic IP security layer and the key exchange.
 */
public class CbcMacAes {

	private static final int BLOCK = 16;
	private static final int NONCE_LENGTH = 13;
	private static final int DEFAULT_MIC_LENGTH = 4;

	private CbcMacAes() {
	}

	/**
	 * Encrypts or decrypts (the same operation in CTR mode) the data with the key and the 13-byte nonce.
	 */
	public static byte[] encryptOrDecrypt(final byte[] key, final byte[] data, final byte[] nonce)
			throws InvalidParameterLengthException {
		// The key must be 16 bytes and the nonce 13; otherwise InvalidParameterLengthException is
		// thrown before anything is encrypted.
		validate(key, nonce);
		final byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i += BLOCK) {
			// Block n of the data uses counter n+1, so bytes 16 to 31 are XORed with the
			// encryption of counter 2; counter 0 stays reserved for the MIC mask.
			final byte[] stream = aes(key, counterBlock(nonce, i / BLOCK + 1));
			// Bounding by data.length allows a partial last block: a 20-byte input uses all 16
			// stream bytes of counter 1 and 4 of counter 2.
			for (int j = i; j < Math.min(data.length, i + BLOCK); j++) {
				result[j] = (byte) (data[j] ^ stream[j - i]);
			}
		}
		return result;
	}

	public static byte[] calculateMIC(final byte[] key, final byte[] data, final byte[] nonce)
			throws InvalidParameterLengthException {
		return calculateMIC(key, data, null, nonce, DEFAULT_MIC_LENGTH);
	}

	public static byte[] calculateMIC(final byte[] key, final byte[] data, final byte[] authenticationData,
			final byte[] nonce) throws InvalidParameterLengthException {
		return calculateMIC(key, data, authenticationData, nonce, DEFAULT_MIC_LENGTH);
	}

	/**
	 * @return the CCM MIC of the plain data and the authentication data, {@code micLength} bytes long
	 */
	public static byte[] calculateMIC(final byte[] key, final byte[] data, final byte[] authenticationData,
			final byte[] nonce, final int micLength) throws InvalidParameterLengthException {
		validate(key, nonce);
		// Null data is authenticated as empty, so the MIC covers only the B0 block with length
		// zero.
		final byte[] plain = data != null ? data : new byte[0];
		final boolean hasAuthData = authenticationData != null && authenticationData.length > 0;
		final byte[] b0 = new byte[BLOCK];
		// CCM flags per RFC 3610: 0x40 when authentication data follows, (M-2)/2 in bits 3 to 5,
		// and L-1 = 1 because a 13-byte nonce leaves two length bytes. A 4-byte MIC gives 0x09, or
		// 0x49 with authentication data.
		b0[0] = (byte) ((hasAuthData ? 0x40 : 0) | (((micLength - 2) / 2) << 3) | 0x01);
		System.arraycopy(nonce, 0, b0, 1, NONCE_LENGTH);
		b0[14] = (byte) (plain.length >> 8);
		b0[15] = (byte) plain.length;
		byte[] mac = aes(key, b0);
		if (hasAuthData) {
			// Authentication data is prefixed with its length in two big-endian bytes before
			// chaining.
			final byte[] header = new byte[authenticationData.length + 2];
			header[0] = (byte) (authenticationData.length >> 8);
			header[1] = (byte) authenticationData.length;
			System.arraycopy(authenticationData, 0, header, 2, authenticationData.length);
			mac = chain(key, mac, header);
		}
		mac = chain(key, mac, plain);
		// The CBC-MAC is masked with the encryption of counter 0, and only its first micLength
		// bytes are kept.
		final byte[] s0 = aes(key, counterBlock(nonce, 0));
		final byte[] mic = new byte[micLength];
		for (int i = 0; i < micLength; i++) {
			mic[i] = (byte) (mac[i] ^ s0[i]);
		}
		return mic;
	}

	/**
	 * @return the nonce of the network key exchange: the SGTIN without its first three bytes, then the 4-byte nonce
	 */
	public static byte[] getNetworkKeyExchangeNonce(final byte[] sgtin, final byte[] nonce) {
		final byte[] result = new byte[NONCE_LENGTH];
		int index = 0;
		// Skips the SGTIN's first three bytes and copies until 13 bytes are filled; a 12-byte
		// SGTIN gives 9 bytes, leaving room for a 4-byte nonce.
		for (int i = 3; i < sgtin.length && index < NONCE_LENGTH; i++) {
			result[index++] = sgtin[i];
		}
		// Nonce bytes beyond the remaining room are dropped, and if both inputs together are
		// shorter than 13 bytes the tail stays zero.
		for (int i = 0; i < nonce.length && index < NONCE_LENGTH; i++) {
			result[index++] = nonce[i];
		}
		return result;
	}

	/**
	 * XORs the data with the key's encryption of the nonce (zero padded to one block).
	 */
	public static byte[] xorDataWithEncryptedData(final byte[] nonce, final byte[] key, final byte[] data)
			throws InvalidParameterLengthException {
		// Only the key is checked; the nonce is cut or zero padded to one block, so any nonce
		// length is accepted.
		ByteArrayUtils.validateParameterLength(key, BLOCK, "AES key");
		final byte[] block = new byte[BLOCK];
		System.arraycopy(nonce, 0, block, 0, Math.min(nonce.length, BLOCK));
		final byte[] stream = aes(key, block);
		final byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ stream[i % BLOCK]);
		}
		return result;
	}

	public static byte[] xorEncryptedNetworkKeyWithDeviceKey(final byte[] sgtin, final byte[] nonce,
			final byte[] deviceKey, final byte[] encryptedNetworkKey) throws InvalidParameterLengthException {
		// CTR mode is symmetric, so this call both encrypts and decrypts the network key under the
		// device key.
		return encryptOrDecrypt(deviceKey, encryptedNetworkKey, getNetworkKeyExchangeNonce(sgtin, nonce));
	}

	public static byte[] calculateNetworkKeyAuthenthication(final byte[] sgtin, final byte[] nonce,
			final byte[] deviceKey, final byte[] encryptedNetworkKey) throws InvalidParameterLengthException {
		// Four-byte MIC over the encrypted network key, without authentication data.
		return calculateMIC(deviceKey, encryptedNetworkKey, getNetworkKeyExchangeNonce(sgtin, nonce));
	}

	private static void validate(final byte[] key, final byte[] nonce) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(key, BLOCK, "AES key");
		ByteArrayUtils.validateParameterLength(nonce, NONCE_LENGTH, "CCM nonce");
	}

	private static byte[] counterBlock(final byte[] nonce, final int counter) {
		final byte[] block = new byte[BLOCK];
		block[0] = 0x01;
		System.arraycopy(nonce, 0, block, 1, NONCE_LENGTH);
		// The counter is written big-endian into the two bytes that the 13-byte nonce leaves free.
		block[14] = (byte) (counter >> 8);
		block[15] = (byte) counter;
		return block;
	}

	/**
	 * One CBC step per 16-byte slice: the slice is XORed into a copy of the running MAC and the
	 * result is encrypted. A short final slice leaves the remaining MAC bytes as they are, which
	 * equals zero padding. Empty data returns the MAC unchanged.
	 */
	private static byte[] chain(final byte[] key, final byte[] mac, final byte[] data) {
		byte[] result = mac;
		for (int i = 0; i < data.length; i += BLOCK) {
			final byte[] block = result.clone();
			for (int j = i; j < Math.min(data.length, i + BLOCK); j++) {
				block[j - i] ^= data[j];
			}
			result = aes(key, block);
		}
		return result;
	}

	private static byte[] aes(final byte[] key, final byte[] block) {
		try {
			// A new cipher is built for every block, and any GeneralSecurityException is rethrown
			// unchecked as IllegalStateException.
			final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
