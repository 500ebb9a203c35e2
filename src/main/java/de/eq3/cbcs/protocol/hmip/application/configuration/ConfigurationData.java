package de.eq3.cbcs.protocol.hmip.application.configuration;

/**
 * One configuration parameter byte: its index in the parameter list and its value.
 */
public class ConfigurationData {

    private final byte index;
    private byte value;

    public ConfigurationData(byte index, byte value) {
        this.index = index;
        this.value = value;
    }

    public byte getIndex() {
        return index;
    }

    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }
}
