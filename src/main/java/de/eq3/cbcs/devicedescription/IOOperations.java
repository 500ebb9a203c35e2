package de.eq3.cbcs.devicedescription;

/**
 * The operations a parameter allows, as a bit set of {@link #READ}, {@link #WRITE} and {@link #EVENT}.
 */
public class IOOperations {

    public static final byte READ = 0x01;
    public static final byte WRITE = 0x02;
    public static final byte EVENT = 0x04;

    private final byte value;

    public IOOperations(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
