package de.eq3.cbcs.server.core.live_otau.handler;

/**
 * Steps of an {@link AdvancedRoutingLiveUpdateHandler}, in the order they are taken.
 */
public enum AdvancedRoutingLiveUpdateHandlerState {
	CREATED,
	REQUEST_NEXT_HOP,
	PREPARING,
	PREPARATION_DONE,
	KEYPRESS_PENDING,
	SEND_REBOOT,
	WAIT_FOR_INFO,
	SEND_PAGE_PART,
	SEND_PAGE_END,
	SEND_END,
	REBOOTING,
	FINISHED
}
