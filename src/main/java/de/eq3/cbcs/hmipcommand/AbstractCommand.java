package de.eq3.cbcs.hmipcommand;

/**
 * Base of the adapter commands: the command type, the timeout and whether the command may run
 * during a live update.
 */
public abstract class AbstractCommand implements ICommand {

    /** Timeout of commands the adapter answers by itself. */
    protected static final long DEFAULT_TIMEOUT = 5000L;
    /** Timeout of commands that need a key calculation in the adapter. */
    protected static final long KEY_CALCULATION_TIMEOUT = 15000L;

    private final CommunicationAdapterCommandType commandType;
    private final long timeoutInMilliseconds;
    private final boolean allowedDuringLiveUpdate;

    protected AbstractCommand(CommunicationAdapterCommandType commandType, long timeoutInMilliseconds,
            boolean allowedDuringLiveUpdate) {
        this.commandType = commandType;
        this.timeoutInMilliseconds = timeoutInMilliseconds;
        this.allowedDuringLiveUpdate = allowedDuringLiveUpdate;
    }

    @Override
    public CommunicationAdapterCommandType getCommunicationAdapterCommandType() {
        return commandType;
    }

    @Override
    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    /**
     * Commands that only talk to the adapter may run during a live update; commands that send on the radio may not.
     */
    @Override
    public boolean isAllowedDuringLiveUpdate(byte[] updatingDeviceAddress) {
        return allowedDuringLiveUpdate;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + commandType + "]";
    }
}
