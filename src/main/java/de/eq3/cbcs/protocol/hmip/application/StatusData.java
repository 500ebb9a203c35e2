package de.eq3.cbcs.protocol.hmip.application;

/**
 * One status value of a status frame: the channel, the data type, which occurrence of that type on
 * the channel it is (from 1) and the raw value bytes.
 */
public class StatusData {

    private final byte channelIndex;
    private final StatusDataType type;
    private final int numberOfOccurence;
    private final byte[] valueData;

    public StatusData(byte channelIndex, StatusDataType type, int numberOfOccurence, byte[] valueData) {
        this.channelIndex = channelIndex;
        this.type = type;
        this.numberOfOccurence = numberOfOccurence;
        this.valueData = valueData;
    }

    public byte getChannelIndex() {
        return channelIndex;
    }

    public StatusDataType getType() {
        return type;
    }

    public int getNumberOfOccurence() {
        return numberOfOccurence;
    }

    public byte[] getValueData() {
        return valueData;
    }
}
