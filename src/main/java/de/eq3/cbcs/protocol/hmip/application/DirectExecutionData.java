/*
 * Pairs a data type with its raw bytes. DirectExecutionCommandFrame writes each pair as a type
 * byte, then a length byte, then the bytes, so data longer than 255 bytes cannot be sent.
 */
package de.eq3.cbcs.protocol.hmip.application;

/**
 * One device specific value of a direct execution command.
 */
public class DirectExecutionData {

    private final DirectExecutionDataType dataType;
    private final byte[] data;

    public DirectExecutionData(DirectExecutionDataType dataType, byte[] data) {
        this.dataType = dataType;
        this.data = data;
    }

    public DirectExecutionDataType getDataType() {
        return dataType;
    }

    public byte[] getData() {
        return data;
    }
}
