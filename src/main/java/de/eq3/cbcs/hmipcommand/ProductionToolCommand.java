package de.eq3.cbcs.hmipcommand;

/**
 * A production tool command for the adapter (for example a key generation); the adapter's answer
 * data are handed back to the caller.
 */
public class ProductionToolCommand extends AbstractCommand {

    private final int commandType;
    private final byte[] commandData;

    public ProductionToolCommand(int commandType, byte[] commandData) {
        super(CommunicationAdapterCommandType.PRODUCTION_TOOL, KEY_CALCULATION_TIMEOUT, false);
        this.commandType = commandType;
        this.commandData = commandData;
    }

    public int getCommandType() {
        return commandType;
    }

    public byte[] getCommandData() {
        return commandData;
    }
}
