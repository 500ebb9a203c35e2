/*
 * Numbers three inclusion states from 0 to 2, and getValue returns that number for each constant.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * Inclusion state of a device
 */
public enum InclusionState {
    UNKNOWN(0),
    INCLUDED(1),
    TO_BE_EXCLUDED(2);

    private final int value;

    private InclusionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
