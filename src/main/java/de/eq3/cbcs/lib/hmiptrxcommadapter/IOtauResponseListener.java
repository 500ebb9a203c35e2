/*
 * Callback registered through IHmIPTRXCommAdapter.addOtauResponseListener; it receives
 * OtauResponseEventArgs.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public interface IOtauResponseListener {

	public void otauResponseReceived(OtauResponseEventArgs event);
}
