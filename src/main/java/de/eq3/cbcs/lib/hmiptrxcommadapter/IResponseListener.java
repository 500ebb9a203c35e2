/*
 * Callback registered through IHmIPTRXCommAdapter.addResponseListener; it receives each command's
 * response object.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

public interface IResponseListener {

	public void responseReceived(HMIPTRXCommAdapterResponse hmipCommAdapterResponse);
}
