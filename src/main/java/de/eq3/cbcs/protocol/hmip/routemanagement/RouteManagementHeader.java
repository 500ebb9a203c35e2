package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Header of a route management frame: the MAC header followed by
 * [1] protocol version (bits 7..3) | command type (bits 2..0).
 * Protocol version 0 uses {@link RouteManagementCommandType}, version 1 (as on the backbone)
 * {@link BackboneRouteManagementCommandType}.
 */
public class RouteManagementHeader extends MacHeader {

    private static final int PROTOCOL_VERSION_SHIFT = 3;
    private static final byte COMMAND_TYPE = 0x07;

    private byte protocolVersion;
    private RouteManagementCommandType frameType;
    private BackboneRouteManagementCommandType commandTypeVersionOne;

    /** Creates an empty header, to be filled by {@link #parseBytes(byte[])}. */
    public RouteManagementHeader() {
        super();
    }

    /** Creates a header of protocol version 0. */
    public RouteManagementHeader(byte[] source, byte[] destination, RouteManagementCommandType frameType) {
        super(source, destination, FrameContentType.HM_IP_ROUTE_MANAGEMENT);
        this.protocolVersion = 0;
        this.frameType = frameType;
    }

    @Override
    public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
        int index = super.parseBytes(data);
        if (data.length <= index) {
            throw new InvalidParameterLengthException("Route management header too short");
        }
        protocolVersion = (byte) ((data[index] & 0xFF) >> PROTOCOL_VERSION_SHIFT);
        int command = data[index] & COMMAND_TYPE;
        frameType = null;
        commandTypeVersionOne = null;
        if (protocolVersion == 0) {
            frameType = RouteManagementCommandType.getByValue(command);
        } else if (protocolVersion == 1) {
            commandTypeVersionOne = BackboneRouteManagementCommandType.getByValue(command);
        } else {
            throw new InvalidEnumValueException("Unknown route management protocol version " + protocolVersion);
        }
        return index + 1;
    }

    @Override
    public ByteBuffer getRawHeaderData(int capacity, boolean withSecurityData) throws InvalidParameterLengthException {
        ByteBuffer bb = super.getRawHeaderData(capacity, withSecurityData);
        byte command = protocolVersion == 0 ? frameType.getValue() : commandTypeVersionOne.getValue();
        bb.put((byte) ((protocolVersion << PROTOCOL_VERSION_SHIFT) | command));
        return bb;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    /** @return the command of a version 0 frame, null for other versions */
    public RouteManagementCommandType getFrameType() {
        return frameType;
    }

    /** @return the command of a version 1 frame, null for other versions */
    public BackboneRouteManagementCommandType getCommandTypeVersionOne() {
        return commandTypeVersionOne;
    }

    @Override
    public String toString() {
        return String.format("%s v%d %s", super.toString(), protocolVersion,
                protocolVersion == 0 ? frameType : commandTypeVersionOne);
    }
}
