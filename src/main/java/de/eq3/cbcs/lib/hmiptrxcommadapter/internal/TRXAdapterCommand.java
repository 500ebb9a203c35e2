/*
 * Holds the one-byte command codes of the TRX adapter subsystem: TRXAdapter sends one as the first
 * payload byte, reads it back at index 2 of the pending command to choose how to parse a reply,
 * and matches incoming codes against the reply and event values.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Command definitions for {@link TRXAdapter}
 */

public class TRXAdapterCommand {
	
	private TRXAdapterCommand() {
	}

	public static final byte GET_VERSION  					= 0x02;
	public static final byte GET_DUTY_CYCLE					= 0x03;
	/**
	 * Incoming only; accepted when its sequence id matches the pending command.
	 */
	public static final byte RESPONSE						= 0x04;
	public static final byte SET_DATARATE					= 0x05;
	/**
	 * Incoming; value byte counts half percents, so 0x55 gives 42.5, and a direction byte of 0x01
	 * means falling.
	 */
	public static final byte DUTY_CYCLE_EVENT				= 0x06;
	public static final byte SET_DUTY_CYCLE_LIMIT			= 0x07;
	public static final byte FACTORY_RESET					= 0x08;
	public static final byte GET_MCU_TYPE					= 0x09;
	public static final byte GET_CARRIER_SENSE				= 0x0A;
	public static final byte CARRIER_SENSE_EVENT			= 0x0B;
	/**
	 * Codes from here up exceed 0x7F, so they need the byte cast.
	 */
	public static final byte EMC_TOOL_SET_SYNCWORD			= (byte) 0xA0;
	public static final byte EMC_TOOL_SET_TX_POWER			= (byte) 0xA1;
	public static final byte EMC_TOOL_SET_DATA_RATE			= (byte) 0xA2;
	public static final byte EMC_TOOL_SET_RX_MODE			= (byte) 0xA3;
	public static final byte EMC_TOOL_SET_EMC_TOOL_MODE		= (byte) 0xA4;
	public static final byte EMC_MODE_TX_CW_868 			= (byte) 0xB0;
	public static final byte EMC_MODE_TX_CW_869 			= (byte) 0xB1;
	public static final byte EMC_MODE_TX_RANDOM_868_10K 	= (byte) 0xB2;
	public static final byte EMC_MODE_TX_RANDOM_869_10K		= (byte) 0xB3;
	public static final byte EMC_MODE_TX_RANDOM_868_100K	= (byte) 0xB4;
	public static final byte EMC_MODE_TX_RANDOM_869_50K		= (byte) 0xB5;
	public static final byte EMC_MODE_868_10K				= (byte) 0xB6;
	public static final byte EMC_MODE_869_10K				= (byte) 0xB7;
	public static final byte EMC_MODE_868_100K				= (byte) 0xB8;
	public static final byte EMC_MODE_869_50K				= (byte) 0xB9;
	/**
	 * enterProductionMode writes 0xD0 as a literal, not through this constant.
	 */
	public static final byte ENTER_PRODUCTION_MODE			= (byte) 0xD0;
	public static final byte SET_TEST_STATUS				= (byte) 0xD1;
	public static final byte GET_TEST_STATUS				= (byte) 0xD2;
}
