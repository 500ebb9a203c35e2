package de.eq3.cbcs.devicemanagement;

/**
 * Inclusion mode of an access point: off, every device, or only the devices on the white list
 */
public enum InclusionMode {
    MODE_OFF,
    MODE_ALL,
    /**
     * Only white-listed devices join; a device rejoining its own access point passes in every
     * mode.
     */
    MODE_LIST;
}
