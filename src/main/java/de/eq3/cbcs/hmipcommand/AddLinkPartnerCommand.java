package de.eq3.cbcs.hmipcommand;

/**
 * Enters a device into the adapter's link partner table, reached directly or through a router.
 */
public class AddLinkPartnerCommand extends AbstractCommand {

    private final byte[] ipAddress;
    private final byte operationMode;
    private final byte[] routerAddress;

    /** A link partner the adapter reaches directly. */
    public AddLinkPartnerCommand(byte[] ipAddress, byte operationMode) {
        this(ipAddress, operationMode, ipAddress);
    }

    /** A link partner the adapter reaches through the router. */
    public AddLinkPartnerCommand(byte[] ipAddress, byte operationMode, byte[] routerAddress) {
        super(CommunicationAdapterCommandType.ADD_LINK_PARTNER, DEFAULT_TIMEOUT, true);
        this.ipAddress = ipAddress;
        this.operationMode = operationMode;
        this.routerAddress = routerAddress;
    }

    public byte[] getIpAddress() {
        return ipAddress;
    }

    public byte getOperationMode() {
        return operationMode;
    }

    /** @return the address through which the partner is reached, its own address if directly */
    public byte[] getRouterAddress() {
        return routerAddress;
    }
}
