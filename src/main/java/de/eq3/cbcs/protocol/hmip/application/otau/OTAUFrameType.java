package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * definition of possible OTA update types
 */
public enum OTAUFrameType {

	/**
	 * These values fill the low nibble of the first OTAU byte and must stay within 0x00 to 0x0F,
	 * because bit 0x10 is the pause flag.
	 */
	UPDATE_INIT(			0x00),
	UPDATE_DATA(			0x01),
	UPDATE_DO(					0x02),
	UPDATE_STATUS(				0x03),
	UPDATE_CONTINUE(			0x04),
	UPDATE_END(				0x05),
	REPORT_AVAILABLE_VERSION(	0x06),
	UPDATE_START(				0x07),
	UNSOLICITED(				0x0F);

	private final byte value;

	/**
	 * private enumeration constructor
	 *
	 * @param value
	 *            value of the current instance of the {@link OTAUFrameType}
	 *            typedef
	 */
	private OTAUFrameType(int value) {
		this.value = (byte)value;
	}

	/**
	 * getter returning the {@link OTAUFrameType} value from the given integer
	 * number
	 *
	 * @param value
	 *            integer value of the target type
	 * @return resolved type
	 */
	public static OTAUFrameType getByValue(final int value) throws InvalidEnumValueException {
		// The byte value is sign-extended in the comparison, so a value above 0x7F could never
		// match a non-negative input.
		for (OTAUFrameType frameType : OTAUFrameType.values()) {
			if (frameType.getValue() == value) {
				return frameType;
			}
		}

		// An unknown value throws, so null is never returned.
		throw new InvalidEnumValueException("Unknown OTAU frame type");
	}

	/**
	 * getter for the {@link OTAUFrameType} corresponding 8-bit unsigned integer
	 * value
	 *
	 * @return assigned number
	 */
	public byte getValue() {
		return this.value;
	}
}
