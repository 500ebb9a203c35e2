/*
 * Models the application answer frame: getPayload encodes the config pending flag as bit 7 of byte
 * 0 and the answer type as byte 1, and setPayload decodes the same layout. For example, payload
 * 0x80 0x81 parses as config pending with NAK_BUSY.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Application answer. Payload: [0] config pending (bit 7), [1] answer type.
 */
public class AnswerFrame extends MacFrame {

    /**
     * Only bit 7 of byte 0 is used: other bits are ignored on parse and zero on build.
     */
    private static final byte CONFIG_PENDING = (byte) 0x80;

    private boolean configPending;
    private AnswerType answerType;

    public AnswerFrame(ApplicationHeader header) {
        super(header);
    }

    public void setConfigPending(boolean configPending) {
        this.configPending = configPending;
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public void setAnswerType(AnswerType answerType) {
        this.answerType = answerType;
    }

    @Override
    public byte[] getPayload() {
        // answerType must be set before building, by setAnswerType or setPayload.
        return new byte[] { configPending ? CONFIG_PENDING : 0, answerType.getValue() };
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The length is checked against 2 before either byte is indexed.
        requireLength(payload, 2);
        configPending = (payload[0] & CONFIG_PENDING) != 0;
        // A byte not matching any AnswerType throws InvalidEnumValueException.
        answerType = AnswerType.getByValue(payload[1]);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_ANSWER;
    }
}
