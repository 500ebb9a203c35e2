package de.eq3.cbcs.hmipcommand;

/**
 * Reads the carrier sense level of the radio coprocessor.
 */
public class AccessPointCoprocessorGetCarrierSenseCommand extends AbstractCommand {

    public AccessPointCoprocessorGetCarrierSenseCommand() {
        super(CommunicationAdapterCommandType.COPROCESSOR_GET_CARRIER_SENSE, DEFAULT_TIMEOUT, true);
    }
}
