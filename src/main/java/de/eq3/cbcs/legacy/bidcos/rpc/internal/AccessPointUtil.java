package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;

/**
 * Provides functions and anchors for the logic behind the interface functions.
 */
public class AccessPointUtil {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointUtil.class);

	/* + common constants + */
	/**
	 * The milliseconds of a second.
	 */
	private static final long MILLISECONDS_OF_SECOND = (long) 1000;

	/* + general functions + */

	/**
	 * Delivers the first access point that is not a slave
	 *
	 * @param vertx
	 *          The vert.x instance
	 * @return Access point
	 */
	public static IAccessPoint getFirstMasterAccessPoint(Vertx vertx) throws AccessPointNotFoundException {
		// Everything in this Vert.x instance shares this map under this exact name. Any other key
		// would give an empty map and always throw.
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// An empty map and a map holding only slave access points both end in
		// AccessPointNotFoundException.
		if (accessPointMap.size() < 1) {
			throw new AccessPointNotFoundException();
		}
		ShareableHMIPAccessPoint accessPoint = null;
		// "First" follows the map's iteration order, so this code does not fix which master is
		// chosen when there are several.
		for (ShareableHMIPAccessPoint tempAccessPoint : accessPointMap.values()) {
			if (tempAccessPoint.hasMaster() == false) {
				accessPoint = tempAccessPoint;
				break;
			}
		}
		if (accessPoint == null) {
			logger.debug("SYSTEM: No master access point found");
			throw new AccessPointNotFoundException();
		}
		return accessPoint;
	}

	/* + service access functions + */

	/**
	 * Sets the inclusion mode of the access point.
	 *
	 * @param mode <code>true</code> to activate inclusion
	 * @param time Time in seconds, when the inclusion shall be disabled.
	 * @param address Address of the device that shall be registered.
	 * @throws AccessPointNotFoundException If no access point found.
	 */
	public static void setInclusionMode(boolean mode, Integer time, String address, Vertx vertx) throws AccessPointNotFoundException {
		IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);

		if (mode) {

			// set inclusion mode and whitelist to add the first device
			if (address != null && !address.isEmpty()) {
				// a specified device shall be the only allowed for the inclusion
				accessPoint.setInclusionMode(InclusionMode.MODE_LIST);
				// This only adds to the whitelist. Entries from earlier calls are not removed
				// here.
				accessPoint.addToInclusionWhiteList(address);
			} else {
				// allow any device to be registered
				accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
			}

			// cancel timer if any exists
			if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
				vertx.cancelTimer(accessPoint.getInclusionTimerID());
			}

			// set the timer for the inclusion timeout and store the timestamp + handle
			long timeoutTimestamp = System.currentTimeMillis() + (time * MILLISECONDS_OF_SECOND);
			// Vert.x rejects delays below 1 ms, so time must be at least 1. The timestamp is
			// stored so getInclusionMode can report the remaining seconds.
			long timerID = vertx.setTimer(time * MILLISECONDS_OF_SECOND, new InclusionTimeoutHandler(accessPoint, vertx));
			accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
			accessPoint.setInclusionTimerID(timerID);

		} else {

			// Already running timer shall be cancelled
			if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
				vertx.cancelTimer(accessPoint.getInclusionTimerID());
			}
			// The stored timer ID and timestamp are left as they are. getInclusionMode still
			// returns 0 because the mode is off.
			accessPoint.setInclusionMode(InclusionMode.MODE_OFF);

		}
	}

	/**
	 * Sets the new inclusion mode based on whitelist data..
	 *
	 * @param mode <code>true</code> to activate inclusion
	 * @param time Time in seconds, when the inclusion shall be disabled.
	 * @param whitelistValues Collection of valid whitelist data
	 */
	public static void setInclusionMode(Boolean mode, int time, RpcStruct[] whitelistValues, Vertx vertx) throws AccessPointNotFoundException {
		// Discover master access point
		IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);

		if (mode) {

			// Already running timer shall be cancelled
			if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
				// This cancellation happens before the mode changes, so only the timer created
				// below stays active for the session.
				vertx.cancelTimer(accessPoint.getInclusionTimerID());
			}

			// set inclusion mode and whitelist to add the first device
			if (whitelistValues == null || whitelistValues.length == 0) {

				// allow any device for inclusion
				accessPoint.setInclusionMode(InclusionMode.MODE_ALL);

			} else {
				accessPoint.setInclusionMode(InclusionMode.MODE_LIST);

				// add each device, iterate over all entries
				for (int i = 0; i < whitelistValues.length; i++) {

					// extract device data
					RpcStruct singleWhiteListValue = whitelistValues[i];
					// Each cast throws ClassCastException if the field is not a string. Addresses
					// are upper-cased before use.
					String address = (String) singleWhiteListValue.get("ADDRESS");
					if (address != null) {
						address = address.toUpperCase();
					}
					// An entry with no KEY_MODE, with KEY_MODE "MASTER", or with an empty or
					// missing KEY is whitelisted by address only.
					String keyMode = (String) singleWhiteListValue.get("KEY_MODE");
					String key = (String) singleWhiteListValue.get("KEY");

					// device shall be included via master
					if (address != null && (keyMode == null || keyMode.equals("MASTER") || keyMode.isEmpty() || key == null || key.isEmpty())) {
						// Just add the physical address
						accessPoint.addToInclusionWhiteList(address.toString());

					// check if information about a key are provided, if yes, the values are at least valid and the key can be added
					} else if (address != null) {

						// This is reached only with a non-empty key and a KEY_MODE other than
						// "MASTER". The key must decode to exactly 16 bytes.
						byte[] keyBytes = ByteArrayUtils.getBytes(key);
						if (keyMode.equals("LOCAL") && keyBytes.length == 16) {
							InclusionMetadata inclusionData = new InclusionMetadata(address, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, keyBytes);

							// print local key if configuration parameter is set:
							if (ServiceProperties.getBool("Legacy.LogLocalKey", false)) {
								// Log the LocalKey to the log. This can only be done if explicitly want to.
								logger.info("Set LocalKey Inclusion: " + " SGTIN: " + inclusionData.getDeviceID() + "; key (KeyString): "
										+ ByteArrayUtils.convertBytesToKeysString(inclusionData.getInclusionKey()) + "; Key (HEX): "
										+ ByteArrayUtils.getHexString(inclusionData.getInclusionKey()));
							}
							accessPoint.addToInclusionWhiteList(inclusionData);

						} else if (keyMode.equals("DEFAULT") && keyBytes.length == 16) {
							InclusionMetadata inclusionData = new InclusionMetadata(address, InclusionKeyMode.VIA_DEFAULT_KEY, keyBytes);
							accessPoint.addToInclusionWhiteList(inclusionData);

						} else {
							// An invalid entry is skipped and the rest still go in. The mode stays
							// MODE_LIST even if no entry was added.
							logger.debug("The whitelist data is invalid for device: " + address + ". Either the inclusion mode (" + keyMode + ") or the key has a invalid size");
						}

					} else {
						logger.debug("The whitelist data is invalid, the address is empty.");
					}
				}
			}

			// set the timer for the inclusion timeout and store the timestamp + handle
			long timeoutTimestamp = System.currentTimeMillis() + (time * MILLISECONDS_OF_SECOND);
			// The same rule applies as in the other overload: time must be at least 1 second, and
			// the timestamp is kept for getInclusionMode.
			long timerID = vertx.setTimer(time * MILLISECONDS_OF_SECOND, new InclusionTimeoutHandler(accessPoint, vertx));
			accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
			accessPoint.setInclusionTimerID(timerID);

		} else {
			// Already running timer shall be cancelled
			if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
				vertx.cancelTimer(accessPoint.getInclusionTimerID());
			}
			accessPoint.setInclusionMode(InclusionMode.MODE_OFF);
		}
	}

	/**
	 * Gets the remaining time of the inclusion mode. If the inclusion is off or expired, the return will be 0.
	 *
	 * @param vertx
	 *          The vert.x instance
	 * @return Current inclusion time in seconds, when the mode would be deactivated when not changed
	 * @throws AccessPointNotFoundException
	 */
	public static int getInclusionMode(Vertx vertx) throws AccessPointNotFoundException {
		IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);
		long inclusionTimestamp = accessPoint.getInclusionTimeoutTimestamp();
		long now = System.currentTimeMillis();
		if (inclusionTimestamp > now && accessPoint.getInclusionMode() != InclusionMode.MODE_OFF) {
			// Integer division truncates, so 59999 ms left reports 59.
			return (int) ((inclusionTimestamp - now) / 1000);
		} else {
			return 0;
		}
	}

	public static InterfaceInfo[] getInterfaceInfo(Vertx vertx) throws AccessPointNotFoundException {
		// There is always exactly one entry, describing only the first master access point.
		InterfaceInfo[] interfaces = new InterfaceInfo[1];
		IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);

		InterfaceInfo interfaceInfo = new InterfaceInfo();
		interfaceInfo.setAddress(accessPoint.getID());
		interfaceInfo.setDefaultInterface(true);
		interfaceInfo.setConnected(true);
		// Adding 0.5 before the cast rounds half up for non-negative values: 12.5 becomes 13 and
		// 12.4 becomes 12.
		interfaceInfo.setDutyCycle((int) ((double) accessPoint.getDutyCycle() + 0.5));
		interfaceInfo.setType("HMIP_CCU2");
		interfaceInfo.setDescription("HMIP_CCU2 " + accessPoint.getID());
		interfaceInfo.setFirmwareVersion(accessPoint.getVersionInformation().getCoprocessorApplicationVersionAsMajorMinorPatch());

		interfaces[0] = interfaceInfo;
		return interfaces;
	}

	/**
	 * Send notification to the callerID.
	 *
	 * @param callerID The address of the caller
	 * @param requestID The requestID of the incoming call
	 * @throws AccessPointNotFoundException Returns if no master access point can be found.
	 */
	public static void sendPong(Vertx vertx, String callerID, int requestID) throws AccessPointNotFoundException {
		// Publish delivers to every consumer on the address. The callerID is echoed under "PONG"
		// together with the requestID of the incoming call.
		IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);

		// Build notification
		HashMap<String, Object> pongData = new HashMap<>();
		pongData.put("PONG", callerID);

		// build dto
		DeviceChannelValuesNotificationDTO notificationDTO = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), "CENTRAL", 0, "legacy", requestID, BackendNotificationType.RECEIVED_STATUS_DATA, pongData);

		// send data to eventbus
		vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
	}

}
