package de.eq3.cbcs.server.core.transaction.constraint;

/**
 * A task that may be refused while a live update of a device is in progress.
 */
public interface ILiveUpdateConstrainedTask {

    /**
     * @param updatingDeviceAddress the address of the device being updated
     * @return {@code true} if the task may run during the live update
     */
    boolean isAllowedDuringLiveUpdate(byte[] updatingDeviceAddress);
}
