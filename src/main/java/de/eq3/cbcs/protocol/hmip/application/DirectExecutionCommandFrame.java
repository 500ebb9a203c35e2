/*
 * Encodes and decodes the payload of a direct execution command: a channel byte and an action type
 * byte, followed by fields whose layout depends on the action. getPayload writes the values set
 * through the setters into a buffer of MAX_PAYLOAD_LENGTH and returns only the bytes used.
 * setPayload parses a received payload back into the same fields, so one instance serves both
 * directions. The action type must be set before getPayload is called, because both the type byte
 * and the switch come from it.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Direct execution command. Payload:
 * <pre>
 * [0] channel, [1] action type, then by action:
 * EXECUTION_START: [2] level, [3] options (bit 0 time span follows, bit 1 on time follows), [2] time span, [2] on time
 * IDENTIFY:        [2] identify mode, [3] level, [4] options (bit 1 on time follows), [2] on time
 * CLEAR_ERROR:     [2] the error to clear (level)
 * other actions:   device specific data, each entry [type][length][data]
 * </pre>
 */
public class DirectExecutionCommandFrame extends MacFrame {

    /**
     * Option bits for EXECUTION_START; with both times present the options byte is 0x01 | 0x02 =
     * 0x03.
     */
    private static final byte TIME_SPAN_PRESENT = 0x01;
    /**
     * IDENTIFY uses only this bit of its options byte.
     */
    private static final byte ON_TIME_PRESENT = 0x02;

    private byte channelNumber;
    private DirectExecutionActionType actionType;
    private byte level;
    private byte identifyMode;
    /**
     * Null means the time is absent; getPayload derives the option bits from whether these fields
     * are null, not from a separate flag.
     */
    private DirectExecutionTime timeSpan;
    private DirectExecutionTime onTime;
    /**
     * Read and written only for action types outside the explicitly handled cases.
     */
    private List<DirectExecutionData> deviceSpecificData = new ArrayList<>();

    public DirectExecutionCommandFrame(ApplicationHeader header) {
        super(header);
    }

    public byte getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(byte channelNumber) {
        this.channelNumber = channelNumber;
    }

    public DirectExecutionActionType getActionType() {
        return actionType;
    }

    public void setActionType(DirectExecutionActionType actionType) {
        this.actionType = actionType;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public void setIdentifyMode(byte identifyMode) {
        this.identifyMode = identifyMode;
    }

    public void setTimeSpan(DirectExecutionTime timeSpan) {
        this.timeSpan = timeSpan;
    }

    public void setOnTime(DirectExecutionTime onTime) {
        this.onTime = onTime;
    }

    public List<DirectExecutionData> getDeviceSpecificData() {
        return deviceSpecificData;
    }

    public void setDeviceSpecificData(List<DirectExecutionData> deviceSpecificData) {
        this.deviceSpecificData = deviceSpecificData;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        ByteBuffer bb = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);
        bb.put(channelNumber);
        bb.put(actionType.getValue());
        switch (actionType) {
            case EXECUTION_START:
                bb.put(level);
                // The times follow in a fixed order, time span then on time, which is the order
                // setPayload reads them in.
                bb.put((byte) ((timeSpan != null ? TIME_SPAN_PRESENT : 0) | (onTime != null ? ON_TIME_PRESENT : 0)));
                if (timeSpan != null) {
                    bb.put(timeSpan.getRawData());
                }
                if (onTime != null) {
                    bb.put(onTime.getRawData());
                }
                break;
            case IDENTIFY:
                bb.put(identifyMode);
                bb.put(level);
                // Only the on-time bit can be set here, and a time span set on the frame is not
                // written for IDENTIFY.
                bb.put(onTime != null ? ON_TIME_PRESENT : 0);
                if (onTime != null) {
                    bb.put(onTime.getRawData());
                }
                break;
            case CLEAR_ERROR:
                bb.put(level);
                break;
            // These actions carry nothing after the action type, so their payload is two bytes.
            case LOCK:
            case UNLOCK:
            case EXECUTION_STOP:
                break;
            default:
                for (DirectExecutionData data : deviceSpecificData) {
                    // The length goes into one byte, so data over 255 bytes cannot be encoded; the
                    // +2 covers the type and length bytes, e.g. a 3-byte value needs 5 free bytes.
                    if (data.getData().length > 0xFF || bb.remaining() < data.getData().length + 2) {
                        throw new InvalidParameterLengthException("Direct execution data too long");
                    }
                    bb.put(data.getDataType().getValue());
                    bb.put((byte) data.getData().length);
                    bb.put(data.getData());
                }
                break;
        }
        // The buffer is allocated at full size, so only the written part is returned.
        return ByteArrayUtils.getUsedData(bb);
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, 2);
        channelNumber = payload[0];
        actionType = DirectExecutionActionType.getByValue(payload[1]);
        int index = 2;
        // The optional fields are cleared first so that a reused frame keeps no times or data from
        // an earlier payload when the new one omits them.
        timeSpan = null;
        onTime = null;
        deviceSpecificData = new ArrayList<>();
        switch (actionType) {
            case EXECUTION_START: {
                // Level and options must be present; each optional time is read only when its
                // option bit is set.
                requireLength(payload, 4);
                level = payload[index++];
                byte options = payload[index++];
                if ((options & TIME_SPAN_PRESENT) != 0) {
                    timeSpan = new DirectExecutionTime(readBytes(payload, index, DirectExecutionTime.LENGTH));
                    // Skipping past the time span puts the on time at index 6 when bit 0 is set
                    // and at index 4 otherwise.
                    index += DirectExecutionTime.LENGTH;
                }
                if ((options & ON_TIME_PRESENT) != 0) {
                    onTime = new DirectExecutionTime(readBytes(payload, index, DirectExecutionTime.LENGTH));
                }
                break;
            }
            case IDENTIFY: {
                requireLength(payload, 5);
                identifyMode = payload[index++];
                level = payload[index++];
                byte options = payload[index++];
                if ((options & ON_TIME_PRESENT) != 0) {
                    onTime = new DirectExecutionTime(readBytes(payload, index, DirectExecutionTime.LENGTH));
                }
                break;
            }
            case CLEAR_ERROR:
                requireLength(payload, 3);
                level = payload[index];
                break;
            case LOCK:
            case UNLOCK:
            case EXECUTION_STOP:
                break;
            default:
                // Parses type-length-value entries until the payload is used up; no bytes after
                // the action type give an empty list.
                while (index < payload.length) {
                    // Each entry needs its type and length bytes before they are read.
                    requireLength(payload, index + 2);
                    DirectExecutionDataType type = DirectExecutionDataType.getByValue(payload[index++]);
                    // Masking reads the length as unsigned, so 0xC8 gives 200 instead of -56.
                    int length = payload[index++] & 0xFF;
                    deviceSpecificData.add(new DirectExecutionData(type, readBytes(payload, index, length)));
                    index += length;
                }
                break;
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND;
    }
}
