package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Tells which IP addresses follow the MAC addresses of a header and how long they are.
 * SINGLE_HOP: none (IP source and destination equal the MAC ones); FIRST_ROUTED: only the IP
 * destination; LAST_ROUTED: only the IP source; IN_PATH: both. A length of 3 is a HomeMatic IP
 * address, 4 an IPv4 and 16 an IPv6 address.
 */
public enum IPAddressExtensionControl {
    SINGLE_HOP(0x00, 0, 0),
    FIRST_ROUTED(0x01, 3, 0),
    LAST_ROUTED(0x02, 0, 3),
    IN_PATH(0x03, 3, 3),
    FIRST_ROUTED_IP4(0x04, 4, 0),
    FIRST_ROUTED_IP6(0x05, 16, 0),
    LAST_ROUTED_IP4(0x06, 0, 4),
    LAST_ROUTED_IP6(0x07, 0, 16),
    IN_PATH_TO_IP4(0x08, 4, 3),
    IN_PATH_TO_IP6(0x09, 16, 3),
    IN_PATH_FROM_IP4(0x0A, 3, 4),
    IN_PATH_FROM_IP6(0x0B, 3, 16);

    private final byte value;
    private final int ipDestinationLength;
    private final int ipSourceLength;

    IPAddressExtensionControl(int value, int ipDestinationLength, int ipSourceLength) {
        this.value = (byte) value;
        this.ipDestinationLength = ipDestinationLength;
        this.ipSourceLength = ipSourceLength;
    }

    public static IPAddressExtensionControl getByValue(int value) throws InvalidEnumValueException {
        for (IPAddressExtensionControl control : IPAddressExtensionControl.values()) {
            if (control.getValue() == value) {
                return control;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown IP Address Extension Control: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }

    /** @return the length of the IP destination carried in the header, 0 if none */
    public int getIpDestinationLength() {
        return ipDestinationLength;
    }

    /** @return the length of the IP source carried in the header, 0 if none */
    public int getIpSourceLength() {
        return ipSourceLength;
    }
}
