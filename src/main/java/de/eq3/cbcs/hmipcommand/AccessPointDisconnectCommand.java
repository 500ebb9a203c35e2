/*
 * A parameterless command object whose type and default timeout are fixed in its constructor.
 */
package de.eq3.cbcs.hmipcommand;

/**
 * Disconnects the access point's adapter.
 */
public class AccessPointDisconnectCommand extends AbstractCommand {

    public AccessPointDisconnectCommand() {
        super(CommunicationAdapterCommandType.DISCONNECT, DEFAULT_TIMEOUT, false);
    }
}
