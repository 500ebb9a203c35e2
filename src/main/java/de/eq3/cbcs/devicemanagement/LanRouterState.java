package de.eq3.cbcs.devicemanagement;

/**
 * State of an access point in the LAN router compound
 */
public enum LanRouterState {
    PRIMARY,
    WAIT_TO_INITIALIZE_COPROZESSOR;
}
