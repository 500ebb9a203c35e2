package de.eq3.cbcs.devicemanagement;

/**
 * State of a link between two channels
 */
public enum LinkState {
    ESTABLISHED,
    BROKEN,
    TO_BE_ADDED,
    TO_BE_ADDED_AND_CONFIGURED,
    TO_BE_CONFIGURED,
    TO_BE_REMOVED;
}
