/*
 * Defines two constants, Normal and Force, naming a device delete mode.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

public enum DeviceDeleteMode {
    Normal,
    Force
}
