package de.eq3.cbcs.lib.communicationadapter;

/**
 * How a frame is sent: once, or preceded by a wake-up burst (single or triple) for burst listeners.
 */
public enum BurstMode {
	Normal, Burst, TrippleBurst
}
