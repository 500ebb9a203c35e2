package de.eq3.cbcs.protocol.hmip.backbone;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Security of a backbone frame. With backbone security the header carries an 8 byte security
 * number and an 8 byte integrity code, and the rest of the frame is encrypted.
 */
public enum BackboneSecurityControl {
	MAC_SECURITY_DISABLED(0x00),
	BACKBONE_SECURITY_ENABLED(0x01);

	private final byte value;

	BackboneSecurityControl(int value) {
		this.value = (byte) value;
	}

	public static BackboneSecurityControl getByValue(int value) throws InvalidEnumValueException {
		for (BackboneSecurityControl control : BackboneSecurityControl.values()) {
			if (control.getValue() == value) {
				return control;
			}
		}
		throw new InvalidEnumValueException(String.format("Unknown Backbone Security Control: 0x%X", value));
	}

	public byte getValue() {
		return value;
	}
}
