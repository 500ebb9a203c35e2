/*
 * Extends the unconditional switch command by one level byte. The superclass produces and parses
 * the first two payload bytes, and the level follows at index SWITCH_PAYLOAD_LENGTH.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Level command, a switch command with a target level. Payload: the switch command bytes, then [2] level.
 */
public class LevelCommandFrame extends UnconditionalSwitchCommandFrame {

    private byte level;

    public LevelCommandFrame(ApplicationHeader header) {
        super(header);
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        byte[] switchPayload = super.getPayload();
        // Keeps only the two switch bytes of the superclass payload and appends the level, giving
        // three bytes.
        return new byte[] { switchPayload[0], switchPayload[1], level };
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The full three-byte length is checked before the superclass parses, so a two-byte
        // payload is rejected before any inherited field changes.
        requireLength(payload, SWITCH_PAYLOAD_LENGTH + 1);
        super.setPayload(payload);
        level = payload[SWITCH_PAYLOAD_LENGTH];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND;
    }
}
