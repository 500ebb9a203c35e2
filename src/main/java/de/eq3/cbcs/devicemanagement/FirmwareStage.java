package de.eq3.cbcs.devicemanagement;

/**
 * Stage of a firmware image that an access point receives for a device type
 */
public enum FirmwareStage {
    PRODUCTION;
}
