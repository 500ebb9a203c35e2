package de.eq3.cbcs.hmipcommand;

/**
 * Ends the OTAU interval of the adapter.
 */
public class CancelOtauIntervalCommand extends AbstractCommand {

    public CancelOtauIntervalCommand() {
        super(CommunicationAdapterCommandType.CANCEL_OTAU_INTERVAL, DEFAULT_TIMEOUT, true);
    }
}
