package de.eq3.cbcs.hmipcommand;

/**
 * Reads the default (factory) radio address of the coprocessor.
 */
public class AccessPointCoprocessorGetDefaultIpCommand extends AbstractCommand {

    public AccessPointCoprocessorGetDefaultIpCommand() {
        super(CommunicationAdapterCommandType.COPROCESSOR_GET_DEFAULT_IP, DEFAULT_TIMEOUT, true);
    }
}
