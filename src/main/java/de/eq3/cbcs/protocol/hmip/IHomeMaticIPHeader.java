package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * The header of a HomeMatic IP frame: MAC addressing, IP addressing and the control fields.
 */
public interface IHomeMaticIPHeader {

    FrameContentType getFrameContentType();

    byte[] getSource();

    void setSource(byte[] source);

    byte[] getDestination();

    void setDestination(byte[] destination);

    byte[] getIpSource();

    void setIPSource(byte[] ipSource);

    byte[] getIpDestination();

    void setIPDestination(byte[] ipDestination);

    IPAddressExtensionControl getIpAddressExtensionControl();

    void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl);

    byte getLocalHopLimit();

    void setLocalHopLimit(byte localHopLimit);

    MacSecurityControl getMacSecurityControl();

    void setMacSecurityControl(MacSecurityControl macSecurityControl);

    void setCyclicMessageControl(boolean cyclicMessageControl);

    /**
     * @return a buffer holding the header bytes, its position after the last header byte
     */
    ByteBuffer getRawHeaderData() throws InvalidParameterLengthException;
}
