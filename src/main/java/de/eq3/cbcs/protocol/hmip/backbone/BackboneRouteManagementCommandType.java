package de.eq3.cbcs.protocol.hmip.backbone;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Command of a route management frame of protocol version 1, as the backbone and the radio use it.
 */
public enum BackboneRouteManagementCommandType {
	REQUEST(0x00),
	RESPONSE(0x01);

	private final byte value;

	BackboneRouteManagementCommandType(int value) {
		this.value = (byte) value;
	}

	public static BackboneRouteManagementCommandType getByValue(int value) throws InvalidEnumValueException {
		for (BackboneRouteManagementCommandType type : BackboneRouteManagementCommandType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown Backbone Route Management Command Type: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
