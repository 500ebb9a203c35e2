package de.eq3.cbcs.server.core;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.math.BigInteger;

/**
 * A serialised global trade item number in its 96 bit binary form (SGTIN-96), as HomeMatic IP devices and access
 * points carry it: header (8 bit), filter (3 bit), partition (3 bit), company prefix and item reference (44 bit
 * together, split as the partition says) and serial number (38 bit).
 */
public class SGTIN {

	/** Length of an SGTIN-96 in bytes. */
	private static final int LENGTH = 12;

	/** Bits of the company prefix for each partition value; the item reference gets the rest of 44 bits. */
	private static final int[] COMPANY_PREFIX_BITS = { 40, 37, 34, 30, 27, 24, 20 };

	private final long companyPrefix;

	private final int itemReference;

	private final long serialNumber;

	public SGTIN(String sgtin) throws InvalidParameterLengthException {
		this(sgtin == null ? null : ByteArrayUtils.getBytes(sgtin));
	}

	public SGTIN(byte[] sgtin) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(sgtin, LENGTH, "SGTIN");
		BigInteger value = new BigInteger(1, sgtin);
		int partition = value.shiftRight(82).intValue() & 0x07;
		if (partition >= COMPANY_PREFIX_BITS.length) {
			throw new InvalidParameterLengthException("Invalid SGTIN partition " + partition);
		}
		int companyPrefixBits = COMPANY_PREFIX_BITS[partition];
		int itemReferenceBits = 44 - companyPrefixBits;
		this.serialNumber = value.longValue() & ((1L << 38) - 1);
		this.itemReference = (int) (value.shiftRight(38).longValue() & ((1L << itemReferenceBits) - 1));
		this.companyPrefix = value.shiftRight(38 + itemReferenceBits).longValue() & ((1L << companyPrefixBits) - 1);
	}

	public long getCompanyPrefix() {
		return companyPrefix;
	}

	public int getItemReference() {
		return itemReference;
	}

	/**
	 * @return the upper 8 bits of the 38 bit serial number (the OEM prefix) as two hex digits
	 */
	public String getSerialNumberOemPrefix() {
		return ByteArrayUtils.getHexString((byte) (serialNumber >>> 30));
	}
}
