/*
 * Callback that receives an access point's carrier sense value and its rising flag.
 */
package de.eq3.cbcs.lib.communicationadapter;

public interface ICarrierSenseEventListener {

	public void carrierSenseEvent(String accessPointId, float carrierSense, boolean carrierSenseRising);
}
