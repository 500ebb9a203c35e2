/*
 * Callback that receives an access point's duty cycle value and its rising flag.
 */
package de.eq3.cbcs.lib.communicationadapter;

public interface IDutyCycleEventListener {

	public void dutyCycleEvent(String accessPointId, float dutyCycle, boolean dutyCycleRising);
}
