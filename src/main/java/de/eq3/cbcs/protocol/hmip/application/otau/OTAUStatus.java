package de.eq3.cbcs.protocol.hmip.application.otau;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Content of an OTA update status frame. After the OTAU frame type byte:
 * [1] type of the answered OTAU frame, [2] status, [3..5] next expected image data address (24 bit).
 */
public class OTAUStatus {

	private static final int LENGTH = 6;

	private final OTAUFrameType answerToFrameType;
	private final OTAUFrameAnswerStatusType statusType;
	private final int expectedImageDataAddress;

	/**
	 * @param payload the whole OTAU status frame payload, starting with the OTAU frame type byte
	 */
	public OTAUStatus(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
		if (payload.length < LENGTH) {
			throw new InvalidParameterLengthException("OTAU status frame must be 6 bytes long");
		}
		answerToFrameType = OTAUFrameType.getByValue(payload[1] & 0x0F);
		statusType = OTAUFrameAnswerStatusType.getByValue(payload[2]);
		expectedImageDataAddress = ((payload[3] & 0xFF) << 16) | ((payload[4] & 0xFF) << 8) | (payload[5] & 0xFF);
	}

	public OTAUFrameType getAnswerToFrameType() {
		return answerToFrameType;
	}

	public OTAUFrameAnswerStatusType getStatusType() {
		return statusType;
	}

	public int getExpectedImageDataAddress() {
		return expectedImageDataAddress;
	}

	/**
	 * @return the status bytes that follow the OTAU frame type byte
	 */
	public byte[] getSerialData() {
		return new byte[] { answerToFrameType.getValue(), statusType.getValue(),
				(byte) (expectedImageDataAddress >> 16), (byte) (expectedImageDataAddress >> 8), (byte) expectedImageDataAddress };
	}
}
