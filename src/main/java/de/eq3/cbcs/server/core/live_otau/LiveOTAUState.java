package de.eq3.cbcs.server.core.live_otau;

/**
 * State of a live update as it is reported to the backend (LIVE_UPDATE_STATE_CHANGED).
 */
public enum LiveOTAUState {
	/** no live update running (finished or aborted) */
	INACTIVE,
	/** the update is being prepared */
	PREPARING,
	/** the device has to be put into update mode (key press) */
	READY_FOR_UPDATE,
	/** the device reboots into its bootloader */
	REBOOT_PRE,
	/** the firmware is being transferred */
	DATA_TRANSFER,
	/** the device reboots into the new firmware */
	REBOOT_POST
}
