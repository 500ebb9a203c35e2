package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Holds all commands supported by the bootloader subsystem.
 *
 */
public class BootloaderCommand {
	
	/**
	 * This is a constants holder with no instances. The values are command bytes on the wire.
	 */
	private BootloaderCommand() {
		
	}
	
	/**
	 * Response received from Bootloader
	 */
	public static final byte RESPONSE = 4;
	
	/**
	 * Sends a firmware update frame to the Bootloader
	 */
	public static final byte UPDATE_FRAME = 5;	
	
	/**
	 * Gets the current Bootloader version
	 */
	public static final byte GET_VERSION = 2;
	
}
