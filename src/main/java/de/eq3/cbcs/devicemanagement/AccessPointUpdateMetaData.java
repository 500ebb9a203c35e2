package de.eq3.cbcs.devicemanagement;

/**
 * Progress data of the firmware updates an access point delivers
 */
public class AccessPointUpdateMetaData {
}
