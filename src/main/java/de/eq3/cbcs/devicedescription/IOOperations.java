package de.eq3.cbcs.devicedescription;

import java.io.Serializable;

/**
 * The operations a parameter allows, as a bit set of {@link #READ}, {@link #WRITE} and {@link #EVENT}.
 */
public class IOOperations implements Serializable {

    private static final long serialVersionUID = 1L;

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

    @Override
    public String toString() {
        return "IOOperations [" + value + "]";
    }
}
