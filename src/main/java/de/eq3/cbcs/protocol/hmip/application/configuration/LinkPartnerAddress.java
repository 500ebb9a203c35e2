package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/**
 * Address of a link partner (or route destination). The all-zero HomeMatic IP address stands for
 * the device's own configuration, which has no link partner.
 */
public class LinkPartnerAddress {

    private final LinkPartnerAddressType addressType;
    private byte[] address;

    /** Creates the all-zero address of the given type. */
    public LinkPartnerAddress(LinkPartnerAddressType addressType) {
        this(addressType, new byte[addressType.getLength()]);
    }

    public LinkPartnerAddress(LinkPartnerAddressType addressType, byte[] address) {
        this.addressType = addressType;
        this.address = address;
    }

    /** @return the link partner address of a device's own configuration (parameter lists without link partner) */
    public static LinkPartnerAddress getDeviceConfigurationLinkPartner() {
        return new LinkPartnerAddress(LinkPartnerAddressType.HM_ADDRESS);
    }

    /**
     * Reads a serialized address from {@code data} at {@code index}; the first byte tells the type.
     */
    public static LinkPartnerAddress parse(byte[] data, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        if (index >= data.length) {
            throw new InvalidParameterLengthException("Link partner address missing");
        }
        LinkPartnerAddressType type = LinkPartnerAddressType.getByValue(data[index]);
        if (index + type.getLength() > data.length) {
            throw new InvalidParameterLengthException("Link partner address too short");
        }
        return new LinkPartnerAddress(type, ByteArrayUtils.readBytes(data, index, type.getLength()));
    }

    public LinkPartnerAddressType getAddressType() {
        return addressType;
    }

    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    /** @return the serialized address, which is the address bytes themselves */
    public byte[] getSerialData() throws InvalidParameterLengthException {
        ByteArrayUtils.validateParameterLength(address, addressType.getLength(), "Link partner address");
        return address;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkPartnerAddress)) {
            return false;
        }
        LinkPartnerAddress other = (LinkPartnerAddress) obj;
        return addressType == other.addressType && Arrays.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return 31 * addressType.hashCode() + Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return addressType + ":" + (address == null ? "null" : ByteArrayUtils.getHexString(address));
    }
}
