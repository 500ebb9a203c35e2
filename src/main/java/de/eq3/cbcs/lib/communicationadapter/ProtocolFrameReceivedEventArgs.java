/*
 * Holds a received frame together with the id of the access point it arrived on; both are final
 * and set once.
 */
package de.eq3.cbcs.lib.communicationadapter;

public class ProtocolFrameReceivedEventArgs {

	private final IHomeMaticFrame frame;
	private final String accessPointId;

	public ProtocolFrameReceivedEventArgs(IHomeMaticFrame frame, String accessPointId) {
		this.frame = frame;
		this.accessPointId = accessPointId;
	}

	public IHomeMaticFrame getFrame() {
		return frame;
	}

	public String getAccessPointId() {
		return accessPointId;
	}
}
