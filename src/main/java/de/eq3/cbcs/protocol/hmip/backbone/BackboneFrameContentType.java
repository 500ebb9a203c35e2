package de.eq3.cbcs.protocol.hmip.backbone;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Content type of a backbone frame. The values of the radio frame content types are the same
 * as those of {@link de.eq3.cbcs.protocol.hmip.mac.FrameContentType}, so radio frames pass the
 * backbone unchanged; the backbone's own content types have values from 0x08.
 */
public enum BackboneFrameContentType {
	HM_IP_APPLICATION(0x00),
	HM_IP_NETWORK_MANAGEMENT(0x01),
	HM_IP_ROUTE_MANAGEMENT(0x02),
	COMPRESSED_ICMP(0x03),
	HM_IP_BACKBONE_CONTROL(0x08),
	HM_IP_BACKBONE_ROUTE_MANAGEMENT(0x09),
	ROUTER_CONFIGURATION(0x0A);

	private static final int CONTENT_TYPE_MASK = 0x0F;

	private final byte value;

	BackboneFrameContentType(int value) {
		this.value = (byte) value;
	}

	public static BackboneFrameContentType getByValue(int value) throws InvalidEnumValueException {
		int masked = value & CONTENT_TYPE_MASK;
		for (BackboneFrameContentType type : BackboneFrameContentType.values()) {
			if (type.getValue() == masked) {
				return type;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown Backbone Frame Content Type: 0x%X", masked));
	}

	public byte getValue() {
		return value;
	}
}
