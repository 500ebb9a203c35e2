package de.eq3.cbcs.util.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Conversions between byte arrays, hex strings and big-endian numbers.
 */
public class ByteArrayUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	private ByteArrayUtils() {
	}

	/**
	 * @return the bytes of a hex string (separators and white space are skipped)
	 */
	public static byte[] getBytes(final String hexString) {
		if (hexString == null) {
			return null;
		}
		final String hex = hexString.replaceAll("[^0-9a-fA-F]", "");
		final byte[] bytes = new byte[(hex.length() + 1) / 2];
		final int shift = hex.length() % 2;
		for (int i = 0; i < hex.length(); i++) {
			final int index = (i + shift) / 2;
			bytes[index] = (byte) ((bytes[index] << 4) | Character.digit(hex.charAt(i), 16));
		}
		return bytes;
	}

	/**
	 * @return the lowest {@code length} bytes of the value, big-endian
	 */
	public static byte[] getBytes(final long value, final int length) {
		final byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[length - 1 - i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	public static String getHexString(final byte[] data) {
		if (data == null) {
			return null;
		}
		final StringBuilder builder = new StringBuilder(data.length * 2);
		for (final byte b : data) {
			builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return builder.toString();
	}

	public static String getHexString(final byte data) {
		return getHexString(new byte[] { data });
	}

	/**
	 * @return the unsigned big-endian value of {@code length} (at most 4) bytes from {@code offset}
	 */
	public static int readInt(final byte[] data, final int offset, final int length)
			throws InvalidParameterLengthException {
		if (length > 4) {
			throw new InvalidParameterLengthException("An int holds at most 4 bytes, not " + length);
		}
		return (int) readLong(data, offset, length);
	}

	/**
	 * @return the unsigned big-endian value of {@code length} (at most 8) bytes from {@code offset}
	 */
	public static long readLong(final byte[] data, final int offset, final int length)
			throws InvalidParameterLengthException {
		if (length > 8) {
			throw new InvalidParameterLengthException("A long holds at most 8 bytes, not " + length);
		}
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	public static byte[] readBytes(final byte[] data, final int offset, final int length)
			throws InvalidParameterLengthException {
		if (offset < 0 || length < 0 || offset + length > data.length) {
			throw new InvalidParameterLengthException("Cannot read " + length + " bytes at " + offset + " of " + data.length);
		}
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	public static byte[] readToEnd(final byte[] data, final int offset) {
		if (offset >= data.length) {
			return new byte[0];
		}
		return Arrays.copyOfRange(data, offset, data.length);
	}

	/**
	 * @return the bytes written to the buffer so far (0 up to its position)
	 */
	public static byte[] getUsedData(final ByteBuffer buffer) {
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	public static void validateParameterLength(final byte[] data, final int length, final String name)
			throws InvalidParameterLengthException {
		if (data == null || data.length != length) {
			throw new InvalidParameterLengthException(name + " must be " + length + " bytes long");
		}
	}

	/**
	 * @return the bytes of a key written in Base32 (RFC 4648, separators and padding skipped)
	 */
	public static byte[] convertKeyStringToBytes(final String key) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (final char c : key.toUpperCase().toCharArray()) {
			final int value = BASE32.indexOf(c);
			if (value < 0) {
				continue;
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xFF);
			}
		}
		return out.toByteArray();
	}

	/**
	 * @return the key in Base32 (RFC 4648, without padding)
	 */
	public static String convertBytesToKeysString(final byte[] key) {
		final StringBuilder builder = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (final byte b : key) {
			buffer = (buffer << 8) | (b & 0xFF);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				builder.append(BASE32.charAt((buffer >> bits) & 0x1F));
			}
		}
		if (bits > 0) {
			builder.append(BASE32.charAt((buffer << (5 - bits)) & 0x1F));
		}
		return builder.toString();
	}
}
