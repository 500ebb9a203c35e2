/*
 * Maps the status byte of an OTA update answer to a constant, where ACK is 0x00 and every NAK
 * variant has bit 7 set.
 */
package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Status a device reports in an OTA update status frame.
 */
public enum OTAUFrameAnswerStatusType {

	ACK(						0x00),
	NAK(						0x80),
	NAK_MISSING_UPDATE_FRAME(	0x81),
	NAK_MISMATCHED_FIRMWARE_TYPE(0x82),
	NAK_WRONG_UPDATE_MODE(		0x83),
	NAK_SAVE_BUSY_UNICAST(		0x84),
	NAK_SAVE_BUSY_BROADCAST(	0x85),
	NAK_BAD_SIGNATURE(			0x86);

	private final byte value;

	private OTAUFrameAnswerStatusType(int value) {
		this.value = (byte) value;
	}

	/**
	 * Casting the argument to byte lets both an unsigned read such as 0x86 and the signed byte
	 * -122 match NAK_BAD_SIGNATURE.
	 */
	public static OTAUFrameAnswerStatusType getByValue(final int value) throws InvalidEnumValueException {
		for (OTAUFrameAnswerStatusType type : OTAUFrameAnswerStatusType.values()) {
			if (type.getValue() == (byte) value) {
				return type;
			}
		}
		throw new InvalidEnumValueException("Unknown OTAU answer status type");
	}

	public byte getValue() {
		return this.value;
	}
}
