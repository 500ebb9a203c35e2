package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * What an access point knows about a device that may be included: its id, the key mode and the inclusion key
 */
public class InclusionMetadata {

    private final String deviceID;

    private final InclusionKeyMode keyMode;

    private final byte[] inclusionKey;

    /**
     * Inclusion with the default key
     *
     * @param deviceID SGTIN of the device
     */
    public InclusionMetadata(String deviceID) {
        this(deviceID, InclusionKeyMode.VIA_DEFAULT_KEY, null);
    }

    public InclusionMetadata(String deviceID, InclusionKeyMode keyMode, byte[] inclusionKey) {
        this.deviceID = deviceID;
        this.keyMode = keyMode;
        this.inclusionKey = inclusionKey;
    }

    public String getDeviceID() {
        return this.deviceID;
    }

    public InclusionKeyMode getKeyMode() {
        return this.keyMode;
    }

    public byte[] getInclusionKey() {
        return this.inclusionKey;
    }
}
