package de.eq3.cbcs.devicedescription;

/**
 * The role of a channel in a direct link.
 */
public enum LinkRole {
    NONE,
    SENDER,
    RECEIVER
}
