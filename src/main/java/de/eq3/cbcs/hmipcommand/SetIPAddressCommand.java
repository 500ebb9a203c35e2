/*
 * Carries the new radio address for the adapter, with the default timeout.
 */
package de.eq3.cbcs.hmipcommand;

/**
 * Sets the radio address of the adapter.
 */
public class SetIPAddressCommand extends AbstractCommand {

    /**
     * Held as an int, unlike the byte-array device addresses of the other commands.
     */
    private final int ipAddress;

    public SetIPAddressCommand(int ipAddress) {
        super(CommunicationAdapterCommandType.SET_IP_ADDRESS, DEFAULT_TIMEOUT, false);
        this.ipAddress = ipAddress;
    }

    public int getIPAddress() {
        return ipAddress;
    }
}
