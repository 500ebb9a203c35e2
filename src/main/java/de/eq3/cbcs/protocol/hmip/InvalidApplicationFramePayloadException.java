package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;

/**
 * Thrown when the header of an application frame could be parsed but its payload could not.
 * Carries the parsed header so that the receiver can still answer the sender.
 */
public class InvalidApplicationFramePayloadException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient ApplicationHeader applicationHeader;

    public InvalidApplicationFramePayloadException(ApplicationHeader applicationHeader, String message) {
        super(message);
        this.applicationHeader = applicationHeader;
    }

    public InvalidApplicationFramePayloadException(ApplicationHeader applicationHeader, String message, Throwable cause) {
        super(message, cause);
        this.applicationHeader = applicationHeader;
    }

    public ApplicationHeader getApplicationHeader() {
        return applicationHeader;
    }
}
