package de.eq3.cbcs.hmipcommand;

/**
 * A command that a transaction task hands to the writer worker of an access point, which executes
 * it with the access point's communication adapter.
 */
public interface ICommand {

    CommunicationAdapterCommandType getCommunicationAdapterCommandType();

    /**
     * @return how long the task waits for the command's result
     */
    long getTimeoutInMilliseconds();

    /**
     * @param updatingDeviceAddress the address of the device whose firmware is being updated live
     * @return whether the command may run while that update uses the radio
     */
    boolean isAllowedDuringLiveUpdate(byte[] updatingDeviceAddress);
}
