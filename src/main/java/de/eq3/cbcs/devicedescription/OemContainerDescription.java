package de.eq3.cbcs.devicedescription;

/**
 * Whether a device supports OEM containers, and with which container id.
 */
public class OemContainerDescription {

    private final boolean supported;
    private final byte oemContainerId;

    /** A device without OEM container support. */
    public OemContainerDescription() {
        this.supported = false;
        this.oemContainerId = 0;
    }

    public OemContainerDescription(byte oemContainerId) {
        this.supported = true;
        this.oemContainerId = oemContainerId;
    }

    public boolean isSupported() {
        return supported;
    }

    public byte getOemContainerId() {
        return oemContainerId;
    }
}
