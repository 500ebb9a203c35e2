package de.eq3.cbcs.hmipcommand;

/**
 * Reads the duty cycle level of the radio coprocessor.
 */
public class AccessPointCoprocessorGetDutyCycleCommand extends AbstractCommand {

    public AccessPointCoprocessorGetDutyCycleCommand() {
        super(CommunicationAdapterCommandType.COPROCESSOR_GET_DUTY_CYCLE, DEFAULT_TIMEOUT, true);
    }
}
