package de.eq3.cbcs.devicedescription;

/**
 * The physical (on air) type of a parameter value.
 */
public enum PhysicalType {
    INTEGER,
    STRING
}
