package de.eq3.cbcs.hmipcommand;

/**
 * Resets the radio coprocessor of the access point to factory settings.
 */
public class AccessPointCoprocessorFactoryResetCommand extends AbstractCommand {

    public AccessPointCoprocessorFactoryResetCommand() {
        super(CommunicationAdapterCommandType.COPROCESSOR_FACTORY_RESET, DEFAULT_TIMEOUT, false);
    }
}
