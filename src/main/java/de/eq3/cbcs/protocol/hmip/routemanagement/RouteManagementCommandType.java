/*
 * Maps the 3-bit command field of a version 0 route management header to a command.
 * RouteManagementHeader passes the masked bits, 0..7, to getByValue, so the values 4..7 throw
 * InvalidEnumValueException.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Command of a route management frame of protocol version 0.
 */
public enum RouteManagementCommandType {
    ROUTE_REQUEST(0x00),
    ROUTE_RESPONSE(0x01),
    ROUTING_TABLE_REQUEST(0x02),
    ROUTING_TABLE_RESPONSE(0x03);

    private final byte value;

    RouteManagementCommandType(int value) {
        this.value = (byte) value;
    }

    public static RouteManagementCommandType getByValue(int value) throws InvalidEnumValueException {
        for (RouteManagementCommandType type : RouteManagementCommandType.values()) {
            // The byte widens to int here, and all four values are non-negative, so for example 3
            // matches ROUTING_TABLE_RESPONSE.
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new InvalidEnumValueException(String.format("Unknown Route Management Command Type: 0x%X", value));
    }

    public byte getValue() {
        return value;
    }
}
