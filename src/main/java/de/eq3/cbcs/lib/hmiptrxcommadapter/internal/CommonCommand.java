package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Holds all commands supported by the common subsystem.
 *
 */
public class CommonCommand {
	
	/**
	 * This is a constants holder with no instances.
	 */
	private CommonCommand() {
		
	}
	
	/**
	 * Identify event received from TRX
	 */
	public static final byte IDENTIFY_EVENT = 0;
	
	/**
     * Sends Identify request to TRX
     */
    public static final byte GET_IDENTIFY = 1;
	
	/**
	 * Start Bootloader 
	 */
	public static final byte START_BOOTLOADER = 2;
	
	/**
     * Exit Bootloader - Enter Application
     */
    public static final byte START_APPLICATION = 3;
    
    /**
     * Get the Serial GTIN
     */
    public static final byte GET_SGTIN = 4;
    
    /**
     * Response received from the common subsystem
     */
    public static final byte RESPONSE = 5;
    
    
	/**
	 * Bootloader identify string
	 */
	public static final String identifyStringBootloader = "HMIP_TRX_Bl";
	
	/**
	 * Identify payloads are compared with equals on the whole string, so each suffixed variant
	 * needs its own constant.
	 */
	public static final String identifyStringBootloaderProduction = "HMIP_TRX_Bl_prod";

	/**
	 * Application identify string
	 */
	public static final String identifyStringApplication = "HMIP_TRX_App";
	
	public static final String identifyStringApplicationProduction = "HMIP_TRX_App_prod";
	
	/**
	 * A new identify string must also be added to the check in CommonSubsystem.handleMessage, or
	 * it is logged as an error and never forwarded.
	 */
	public static final String identifyStringDualApplication = "DualCoPro_App";

	/**
	 * Bootloader identify string
	 */
	public static final String identifyStringHmIPWBootloader = "HMIPW_USB_Bl";

	/**
	 * Application identify string
	 */
	public static final String identifyStringHmIPWApplication = "HMIPW_USB_App";

	/**
	 * Bootloader identify string
	 */
	public static final String identifyStringHmIPWBootloader2 = "HMIPW_DRAP_Bl";

	/**
	 * Application identify string
	 */
	public static final String identifyStringHmIPWApplication2 = "HMIPW_CoPro_App";

	/**
	 * Application identify string
	 */
	public static final String identifyStringHmIPWApplication3 = "HMIPW_DRAP_App";
	
}
