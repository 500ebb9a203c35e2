package de.eq3.cbcs.devicedescription;

/**
 * The logical (user facing) type of a parameter value.
 */
public enum LogicalType {
    BOOLEAN,
    INTEGER,
    LONG,
    FLOAT,
    STRING,
    ENUM,
    ACTION
}
