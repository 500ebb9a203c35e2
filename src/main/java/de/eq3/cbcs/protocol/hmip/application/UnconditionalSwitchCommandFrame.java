/*
 * Packs a key press into two bytes: the channel number, then a flags byte that combines long
 * press, low battery and a 6-bit keystroke counter. getPayload builds the flags byte from the
 * fields and setPayload splits it again. LevelCommandFrame reuses both methods and appends its
 * level after SWITCH_PAYLOAD_LENGTH bytes.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Unconditional switch command (a key press). Payload: [0] channel, [1] long press (bit 7) | low battery (bit 6) | keystroke counter (bits 5..0).
 */
public class UnconditionalSwitchCommandFrame extends MacFrame {

    /**
     * The cast is needed because 0x80 does not fit a signed byte; as a byte it is -128, and
     * masking a sign-extended flags byte with it still isolates bit 7.
     */
    private static final byte LONG_PRESS = (byte) 0x80;
    private static final byte LOW_BAT = 0x40;
    private static final byte KEYSTROKE_COUNTER = 0x3F;
    /**
     * Protected so that subclasses can find where their own fields begin.
     */
    protected static final int SWITCH_PAYLOAD_LENGTH = 2;

    private byte channelNumber;
    private boolean longPress;
    /**
     * Has no setter, so only setPayload sets it, and getPayload writes it back as parsed.
     */
    private boolean lowBat;
    private byte keystrokeCounter;

    public UnconditionalSwitchCommandFrame(ApplicationHeader header) {
        super(header);
    }

    public byte getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(byte channelNumber) {
        this.channelNumber = channelNumber;
    }

    public boolean isLongPress() {
        return longPress;
    }

    public void setLongPress(boolean longPress) {
        this.longPress = longPress;
    }

    public boolean isLowBat() {
        return lowBat;
    }

    public byte getKeystrokeCounter() {
        return keystrokeCounter;
    }

    public void setKeystrokeCounter(byte keystrokeCounter) {
        this.keystrokeCounter = keystrokeCounter;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // Example: long press, no low battery and counter 5 give 0x80 | 0x05 = 0x85; the counter
        // is masked to bits 5..0, so 69 (0x45) is sent as 5.
        return new byte[] { channelNumber, (byte) ((longPress ? LONG_PRESS : 0) | (lowBat ? LOW_BAT : 0) | (keystrokeCounter & KEYSTROKE_COUNTER)) };
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, SWITCH_PAYLOAD_LENGTH);
        channelNumber = payload[0];
        longPress = (payload[1] & LONG_PRESS) != 0;
        lowBat = (payload[1] & LOW_BAT) != 0;
        // After parsing, the stored counter is in the range 0..63.
        keystrokeCounter = (byte) (payload[1] & KEYSTROKE_COUNTER);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND;
    }
}
