/*
 * Adds a decision value byte after the payload of the unconditional switch command. getPayload
 * copies the first two parent payload bytes and appends the decision value; setPayload checks the
 * longer length, lets the parent parse its part and takes the decision value from the byte after
 * it.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Conditional switch command, a switch command with a decision value. Payload: the switch command bytes, then [2] decisionValue.
 */
public class ConditionalSwitchCommandFrame extends UnconditionalSwitchCommandFrame {

    private byte decisionValue;

    public ConditionalSwitchCommandFrame(ApplicationHeader header) {
        super(header);
    }

    public byte getDecisionValue() {
        return decisionValue;
    }

    public void setDecisionValue(byte decisionValue) {
        this.decisionValue = decisionValue;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        byte[] switchPayload = super.getPayload();
        // Bytes 0 and 1 of the parent payload, then the decision value as byte 2.
        return new byte[] { switchPayload[0], switchPayload[1], decisionValue };
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // Checked before the parent parses, so the extra byte is covered as well.
        requireLength(payload, SWITCH_PAYLOAD_LENGTH + 1);
        super.setPayload(payload);
        // The decision value sits directly after the switch command bytes.
        decisionValue = payload[SWITCH_PAYLOAD_LENGTH];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONDITIONAL_SWITCH_COMMAND;
    }
}
