package de.eq3.cbcs.hmipcommand;

/**
 * Removes a device from the adapter's link partner table.
 */
public class RemoveLinkPartnerCommand extends AbstractCommand {

    private final byte[] ipAddress;

    public RemoveLinkPartnerCommand(byte[] ipAddress) {
        super(CommunicationAdapterCommandType.REMOVE_LINK_PARTNER, DEFAULT_TIMEOUT, true);
        this.ipAddress = ipAddress;
    }

    public byte[] getIpAddress() {
        return ipAddress;
    }
}
