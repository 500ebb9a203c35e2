/*
 * Carries an EMC command number and its data bytes to the adapter, with the default timeout; both
 * values are kept exactly as passed in.
 */
package de.eq3.cbcs.hmipcommand;

/**
 * An EMC test command for the adapter's radio.
 */
public class EmcCommand extends AbstractCommand {

    private final int emcCommand;
    private final byte[] emcCommandData;

    public EmcCommand(int emcCommand, byte[] emcCommandData) {
        super(CommunicationAdapterCommandType.EMC, DEFAULT_TIMEOUT, false);
        this.emcCommand = emcCommand;
        // The array is stored by reference, so later changes by the caller are visible through
        // getEmcCommandData.
        this.emcCommandData = emcCommandData;
    }

    public int getEmcCommand() {
        return emcCommand;
    }

    public byte[] getEmcCommandData() {
        return emcCommandData;
    }
}
