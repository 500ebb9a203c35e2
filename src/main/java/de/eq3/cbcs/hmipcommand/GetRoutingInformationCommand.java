package de.eq3.cbcs.hmipcommand;

/**
 * Asks the adapter for the next hop and distance of a device.
 */
public class GetRoutingInformationCommand extends AbstractCommand {

    private final byte[] deviceAddress;

    public GetRoutingInformationCommand(byte[] deviceAddress) {
        super(CommunicationAdapterCommandType.GET_ROUTING_INFORMATION, DEFAULT_TIMEOUT, true);
        this.deviceAddress = deviceAddress;
    }

    public byte[] getDeviceAddress() {
        return deviceAddress;
    }
}
