package de.eq3.cbcs.lib.communicationadapter;

public interface IIdentifyEventListener {

	/**
	 * @param sender
	 *            the access point id of the adapter that sent the identify
	 * @param identifyString
	 *            the identify string (e.g. "HMIP_TRX_App")
	 */
	public void IdentifyReceived(Object sender, String identifyString);
}
