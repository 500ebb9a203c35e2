package de.eq3.cbcs.devicedescription;

/**
 * The kind of a direct link: a sender channel can be linked to a receiver channel that has a link type in common.
 * The names are those the channel type definitions use in {@code /channel/link/type}.
 */
public enum LinkType {
    SWITCH,
    CLIMATE,
    WINDOW,
    HEATING_KEY,
    FLOOR_HEATING
}
