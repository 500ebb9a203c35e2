package de.eq3.cbcs.devicemanagement;

/**
 * State of an inclusion process of a device
 */
public enum InclusionProcessState {
    NoInclusionInProgress;
}
