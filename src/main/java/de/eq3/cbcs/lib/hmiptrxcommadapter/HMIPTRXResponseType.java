package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The kinds of answer the HMIP TRX gives to a command.
 */
public enum HMIPTRXResponseType {
	ACK, BUSY, ERROR, WRONG_INPUT, TIMEOUT, NO_REPLY, ROUTED, ROUTING_BUSY, DUTY_CYCLE, UNKNOWN_RESPONSE,
	SUBSYSTEM_NOT_SUPPORTED
}
