/*
 * Represents a status frame and converts it between its object form and its payload bytes.
 * setPayload decodes a flag byte, an RSSI byte and then a run of status entries whose layout the
 * two low flag bits select; it appends them to the shared statusDatas list and sorts that list by
 * channel. generatePayload encodes the same fields back in the same layout, using the content
 * format remembered from the last decode. Both directions rely on StatusDataType.getDataLength to
 * know how many value bytes belong to each entry.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatusFrame extends MacFrame {

    private boolean lowBat;
    private boolean configPending;
    private boolean piggybackAppACK;
    private boolean dutyCycle;
    private boolean booted;

    /**
     * Content format, 0 to 3, taken from the low two flag bits; only setPayload sets it, so a
     * frame built through setters encodes with format 0.
     */
    private byte contentFormat;
    /**
     * RSSI byte of the payload, 0xFF until set or decoded.
     */
    private byte rssiValue = (byte) 0xFF;
    /**
     * Entries in encoding order; setPayload appends to this list without clearing it, and
     * setStatusData replaces the reference, so the caller's list is the one later read and
     * written.
     */
    private List<StatusData> statusDatas = new ArrayList<>();

    // bit mask constants
    private static final byte LOW_BAT = (byte) (0x01 << 7);
    private static final byte CONFIG_PENDING = (byte) (0x01 << 6);
    private static final byte PIGGYBACK_APP_ACK = (byte) (0x01 << 5);
    private static final byte DUTY_CYCLE = (byte) (0x01 << 4);
    private static final byte BOOT = (byte) (0x01 << 2);

    /**
     * Selects the entry layout; bit 3 of the flag byte is neither read nor written by this class.
     */
    private static final byte CONTENT_FORMAT = (byte) 0x03;

    public StatusFrame(ApplicationHeader header) {
        super(header);
    }

    /**
     * @return the lowBat
     */
    public boolean isLowBat() {
        return this.lowBat;
    }

    /**
     * @param lowBat the lowBat to set
     */
    public void setLowBat(boolean lowBat) {
        this.lowBat = lowBat;
    }

    /**
     * @return the configPending
     */
    public boolean isConfigPending() {
        return this.configPending;
    }

    /**
     * @param configPending the configPending to set
     */
    public void setConfigPending(boolean configPending) {
        this.configPending = configPending;
    }

    /**
     * @return the piggybackAppACK
     */
    public boolean isPiggybackAppACK() {
        return this.piggybackAppACK;
    }

    /**
     * @param piggybackAppACK the piggybackAppACK to set
     */
    public void setPiggybackAppACK(boolean piggybackAppACK) {
        this.piggybackAppACK = piggybackAppACK;
    }

    /**
     * Writes the same dutyCycle field as setDutyCycle.
     */
    public void setDutyCycle868(boolean dutyCycle868) {
        this.dutyCycle = dutyCycle868;
    }

    public boolean isDutyCycle() {
        return dutyCycle;
    }

    public void setDutyCycle(boolean dutyCycle) {
        this.dutyCycle = dutyCycle;
    }

    public boolean isBooted() {
        return booted;
    }

    public void setBooted(boolean booted) {
        this.booted = booted;
    }

    /**
     * @return the rssiValue
     */
    public byte getRssiValue() {
        return this.rssiValue;
    }

    /**
     * @param rssiValue the rssiValue to set
     */
    public void setRssiValue(byte rssiValue) {
        this.rssiValue = rssiValue;
    }

    /**
     * @return the statusData
     */
    public List<StatusData> getStatusData() {
        return this.statusDatas;
    }

    /**
     * @param statusData the statusData to set
     */
    public void setStatusData(List<StatusData> statusData) {
        this.statusDatas = statusData;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        return ByteArrayUtils.getUsedData(generatePayload());
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // Payload layout: flag byte, RSSI byte, then entries starting at index 2.
        int index = 0;
        try {
            // parse options
            this.configPending = (payload[index] & CONFIG_PENDING) != 0;
            this.lowBat = (payload[index] & LOW_BAT) != 0;
            this.piggybackAppACK = (payload[index] & PIGGYBACK_APP_ACK) != 0;
            this.dutyCycle = (payload[index] & DUTY_CYCLE) != 0;
            this.booted = (payload[index] & BOOT) != 0;
            contentFormat = (byte) (payload[index] & CONTENT_FORMAT);
            index++;

            this.rssiValue = payload[index++];

            // parse statusData depending on content format
            switch (contentFormat) {
                // Format 0: each entry is type, channel, value bytes. Format 1: one channel byte
                // shared by all entries, then type and value per entry. Format 2: one type byte
                // shared by all entries, then channel and value per entry. Format 3 adds no
                // entries.
                case 0: parseUncompressedStatusData(payload, index); break;
                case 1: parseSameChannelStatusData(payload, index); break;
                case 2: parseSameDataTypeStatusData(payload, index); break;
                default: break;
            }
            // Orders entries by channel index compared as signed bytes, so channel 0x80 sorts
            // before 0x00; Collections.sort is stable, so entries of one channel keep their
            // payload order.
            Collections.sort(statusDatas, new Comparator<StatusData>() {
                @Override
                public int compare(StatusData o1, StatusData o2) {
                    return Byte.compare(o1.getChannelIndex(), o2.getChannelIndex());
                }
            });
        } catch (IndexOutOfBoundsException ex) {
            // A payload that ends inside an entry, or has fewer than two bytes, surfaces here as
            // an array index error. An unknown type code instead propagates
            // InvalidEnumValueException, with the entries before it already in the list.
            throw new InvalidParameterLengthException("StatusFrame has invalid payload length", ex);
        }

    }

    @Override
    public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
        // Appends the payload after the header bytes in the header's buffer, with the same
        // encoding as getPayload.
        ByteBuffer bb = getHeader().getRawHeaderData();
        byte[] payload = ByteArrayUtils.getUsedData(generatePayload());
        bb.put(payload);
        return bb;
    }

    @Override
    public String toString() {
        return String.format("StatusFrame : %s", getHeader());
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_STATUS;
    }

    protected ByteBuffer generatePayload() throws InvalidParameterLengthException {
        // Fixed 40-byte buffer: a longer payload makes a put throw BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(40);
        // add options
        byte tempByte = contentFormat;

        // The flag byte starts from the content format bits and ORs in each set flag, e.g. format
        // 1 with low battery and booted gives 0x85.
        if (lowBat) {
            tempByte |= LOW_BAT;
        }
        if (configPending) {
            tempByte |= CONFIG_PENDING;
        }
        if (piggybackAppACK) {
            tempByte |= PIGGYBACK_APP_ACK;
        }
        if (dutyCycle) {
            tempByte |= DUTY_CYCLE;
        }
        if (booted) {
            tempByte |= BOOT;
        }
        bb.put(tempByte);

        bb.put(rssiValue);


        // put status data into payload depending on content format type
        boolean first = true;
        switch (contentFormat) {
            case 0:
                for (StatusData statusData : statusDatas) {
                    bb.put(statusData.getType().getValue());
                    bb.put(statusData.getChannelIndex());
                    bb.put(statusData.getValueData());
                }
                break;
            case 1:
                for (StatusData statusData : statusDatas) {
                    // Only the first entry's channel is written, so later entries are encoded as
                    // if they share it.
                    if (first) {
                        first = false;
                        bb.put(statusData.getChannelIndex());
                    }
                    bb.put(statusData.getType().getValue());
                    bb.put(statusData.getValueData());
                }
                break;
            case 2:
                for (StatusData statusData : statusDatas) {
                    // Only the first entry's type is written; later entries are encoded as if they
                    // share it.
                    if (first) {
                        first = false;
                        bb.put(statusData.getType().getValue());
                    }
                    bb.put(statusData.getChannelIndex());
                    bb.put(statusData.getValueData());
                }
                break;
            default:
                break;
        }

        return bb;
    }

    private void parseUncompressedStatusData(byte[] frameData, int index) throws InvalidEnumValueException {
        // Loops until the index reaches the array end; each pass reads the type, the channel and
        // then exactly getDataLength() value bytes.
        while (frameData.length > index) {
            StatusDataType type = StatusDataType.getByValue(frameData[index++]);
            byte channelIndex = frameData[index++];

            byte[] valueData = new byte[type.getDataLength()];
            for (int i = 0; i < valueData.length; i++) {
                valueData[i] = frameData[index++];
            }
            // The occurrence number is one plus the entries already in the list with the same type
            // and channel, e.g. the third TEMPERATURE entry for channel 2 gets 3; entries left
            // from an earlier setPayload call count too.
            int numberOfOccurence = 1;
            for (StatusData statusData : statusDatas) {
                if (type.equals(statusData.getType()) && channelIndex == statusData.getChannelIndex()) {
                    numberOfOccurence++;
                }
            }
            this.statusDatas.add(new StatusData(channelIndex, type, numberOfOccurence, valueData));
        }
    }

    private void parseSameChannelStatusData(byte[] frameData, int index) throws InvalidEnumValueException {
        // This single leading channel byte applies to every entry that follows.
        byte channelIndex = frameData[index++];
        while (frameData.length > index) {
            StatusDataType type = StatusDataType.getByValue(frameData[index++]);

            byte[] valueData = new byte[type.getDataLength()];
            for (int i = 0; i < valueData.length; i++) {
                valueData[i] = frameData[index++];
            }
            int numberOfOccurence = 1;
            for (StatusData statusData : statusDatas) {
                if (type.equals(statusData.getType()) && channelIndex == statusData.getChannelIndex()) {
                    numberOfOccurence++;
                }
            }
            this.statusDatas.add(new StatusData(channelIndex, type, numberOfOccurence, valueData));
        }
    }

    private void parseSameDataTypeStatusData(byte[] frameData, int index) throws InvalidEnumValueException {
        // This single leading type byte fixes both the type and the value length of every
        // following entry.
        StatusDataType type = StatusDataType.getByValue(frameData[index++]);
        while (frameData.length > index) {
            byte channelIndex = frameData[index++];

            byte[] valueData = new byte[type.getDataLength()];
            for (int i = 0; i < valueData.length; i++) {
                valueData[i] = frameData[index++];
            }
            int numberOfOccurence = 1;
            for (StatusData statusData : statusDatas) {
                if (type.equals(statusData.getType()) && channelIndex == statusData.getChannelIndex()) {
                    numberOfOccurence++;
                }
            }
            this.statusDatas.add(new StatusData(channelIndex, type, numberOfOccurence, valueData));
        }
    }

}
