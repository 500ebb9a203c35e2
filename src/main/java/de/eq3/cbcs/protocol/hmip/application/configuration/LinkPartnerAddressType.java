package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Type of a link partner or route address. In serialized form the type is told by the first
 * address byte: 0xFC starts a 4 byte IPv4 address, 0xFD a 16 byte IPv6 address, 0xFE and 0xFF are
 * reserved, any other value starts a 3 byte HomeMatic IP address.
 */
public enum LinkPartnerAddressType {
    HM_ADDRESS(0x00, 3),
    IPV4_ADDRESS(0xFC, 4),
    IPV6_ADDRESS(0xFD, 16);

    private final byte value;
    private final int length;

    LinkPartnerAddressType(int value, int length) {
        this.value = (byte) value;
        this.length = length;
    }

    /**
     * @param firstAddressByte the first byte of a serialized address
     * @return the type of the address
     */
    public static LinkPartnerAddressType getByValue(int firstAddressByte) throws InvalidEnumValueException {
        int value = firstAddressByte & 0xFF;
        if (value == (IPV4_ADDRESS.value & 0xFF)) {
            return IPV4_ADDRESS;
        }
        if (value == (IPV6_ADDRESS.value & 0xFF)) {
            return IPV6_ADDRESS;
        }
        if (value >= 0xFE) {
            throw new InvalidEnumValueException(String.format("Reserved link partner address type: 0x%X", value));
        }
        return HM_ADDRESS;
    }

    /** @return the address length in bytes */
    public int getLength() {
        return length;
    }
}
