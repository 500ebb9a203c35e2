package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * A time of a direct execution command, two bytes: time base (bits 15..13) and factor (bits 12..0).
 */
public class DirectExecutionTime {

    public static final int LENGTH = 2;
    private static final int MAX_FACTOR = 0x1FFF;

    private final byte timeBase;
    private final int factor;

    /**
     * @param rawData the coded time, its last two bytes are used
     */
    public DirectExecutionTime(byte[] rawData) throws InvalidParameterLengthException {
        if (rawData == null || rawData.length < LENGTH) {
            throw new InvalidParameterLengthException("A direct execution time needs 2 bytes");
        }
        int value = ((rawData[rawData.length - 2] & 0xFF) << 8) | (rawData[rawData.length - 1] & 0xFF);
        this.timeBase = (byte) ((value >> 13) & 0x07);
        this.factor = value & MAX_FACTOR;
    }

    public DirectExecutionTime(byte timeBase, int factor) {
        this.timeBase = (byte) (timeBase & 0x07);
        this.factor = factor & MAX_FACTOR;
    }

    public byte[] getRawData() {
        int value = (timeBase << 13) | factor;
        return new byte[] { (byte) (value >> 8), (byte) value };
    }
}
