package de.eq3.cbcs.hmipcommand;

/**
 * Reads the MIC and nonce with which the adapter proves itself.
 */
public class AccessPointGetAdapterMicCommand extends AbstractCommand {

    public AccessPointGetAdapterMicCommand() {
        super(CommunicationAdapterCommandType.GET_ADAPTER_MIC, DEFAULT_TIMEOUT, true);
    }
}
