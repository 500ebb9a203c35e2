package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.backbone;

/**
 * Answers the backbone subsystem's questions about routes and takes its RSSI reports.
 */
public interface IBackboneSubsysemHandler {

	/**
	 * @return the reachability state of the destination (as the route manager reports it)
	 */
	public int checkRouteToDestination(String accessPointId, byte[] destination);

	public void handleRssiEvent(String accessPointId, byte[] macAddress, byte rssiValue);
}
