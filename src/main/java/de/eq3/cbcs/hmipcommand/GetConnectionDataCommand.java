package de.eq3.cbcs.hmipcommand;

/**
 * Asks the coprocessor of a remote access point for its connection data, which the key server
 * needs to let the access point connect.
 */
public class GetConnectionDataCommand extends AbstractCommand {

    private final byte[] accessPointNonce;
    private final byte[] accessPointMIC;
    private final byte[] accessPointWebSocketKey;
    private final String accessPointSgtin;

    public GetConnectionDataCommand(byte[] accessPointNonce, byte[] accessPointMIC, byte[] accessPointWebSocketKey,
            String accessPointSgtin) {
        super(CommunicationAdapterCommandType.GET_CONNECTION_DATA, KEY_CALCULATION_TIMEOUT, true);
        this.accessPointNonce = accessPointNonce;
        this.accessPointMIC = accessPointMIC;
        this.accessPointWebSocketKey = accessPointWebSocketKey;
        this.accessPointSgtin = accessPointSgtin;
    }

    public byte[] getAccessPointNonce() {
        return accessPointNonce;
    }

    public byte[] getAccessPointMIC() {
        return accessPointMIC;
    }

    public byte[] getAccessPointWebSocketKey() {
        return accessPointWebSocketKey;
    }

    /** @return the SGTIN (hex) of the router that claims the coprocessor */
    public String getAccessPointSgtin() {
        return accessPointSgtin;
    }
}
