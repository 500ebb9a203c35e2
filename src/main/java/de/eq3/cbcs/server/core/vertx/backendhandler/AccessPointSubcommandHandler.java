/*
 * Carries out commands aimed at one access point and answers through the backend notification
 * address. Device listing and inclusion mode are answered directly, and inclusion mode keeps a
 * 30-second timer whose ID and deadline are stored on the access point. Coprocessor, EMC,
 * production tool and blacklist work is only wrapped in an HmipTransaction and queued; the
 * transaction reports its own result. Access point exchange and router initialisation check the
 * key backup state first. If it allows the step, they blacklist and force-disconnect the access
 * points and ask persistence for key data, and a dedicated response handler continues the flow.
 * Otherwise they publish a rejection.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.handler.AccessPointBlackListTimeoutHandler;
import de.eq3.cbcs.server.core.vertx.handler.GetEncryptedKeysForExchangeResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.GetRouterEncryptedNetworkkeyResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointEmcCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointProductionToolCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.util.ArrayList;

public class AccessPointSubcommandHandler extends AbstractSubcommandHandler {

	/**
	 * Shared map of blacklisted access points, keyed by access point ID; the add and remove
	 * commands below write it directly.
	 */
	private LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
	/**
	 * Decided once at construction, so a changed property only takes effect when a new handler is
	 * created.
	 */
	private final boolean fixNetworkKey;

	public AccessPointSubcommandHandler(final Vertx vertx) {

		super(vertx);

		this.blackListAccessPoints = this.vertx.sharedData().getLocalMap("shared.map.accesspointid.blacklist");

		String configuredNetworkKey = null;

		// If reading the property fails, configuredNetworkKey stays null and the handler runs
		// without a fixed network key.
		try {
			configuredNetworkKey = ServicePropertyHelper.get("Network.Key",
					"Network.Key.File",
					"");
		} catch (final IOException e) {
			// Lesefehler: kein fester Network Key
		}

		// A null or empty result both leave fixNetworkKey false; only a non-empty value switches
		// router initialisation to the fixed-key path.
		this.fixNetworkKey = (configuredNetworkKey != null)
				&& !configuredNetworkKey.isEmpty();

	}

	public void handleListDevicesCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {

		final ArrayList<DeviceDTO> deviceDTOs = new ArrayList<DeviceDTO>();

		// An access point without devices yields an empty list, which is still sent as a
		// RESPONSE_DEVICE_LIST.
		for (final HMIPDevice device : accessPoint.getDeviceMap().values()) {
			final DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(device.getDeviceType().getLabel(),
					device.getDeviceType().getId(),
					device.getDeviceType().getManufacturerCode(),
					device.getDeviceType().isUpdatable(),
					device.getDeviceDescription().getType());

			final HMIPDeviceDescription description = device.getDeviceDescription();
			final DeviceDescDTO deviceDescDTO = new DeviceDescDTO(description.getId(), description.getType(),
					description.getDescription(), description.getVersion());

			// The inclusion and update states are sent as their enum names rather than as enum
			// values.
			final DeviceDTO deviceDTO = new DeviceDTO(device.getID(), deviceTypeDTO,
					deviceDescDTO,
					device.getFirmwareVersion(), device.getAvailableFirmwareVersion(),
					device.getInclusionState().name(),
					device.getUpdateState().name(),
					device.getLiveUpdateState().name(),
					device.getLiveServerUpdateState().name());
			deviceDTOs.add(deviceDTO);
		}

		final AccessPointDevicesNotificationDTO notification = new AccessPointDevicesNotificationDTO(accessPoint.getID(), callerID, requestID,
				BackendNotificationType.RESPONSE_DEVICE_LIST, deviceDTOs);
		this.sendBackendResponseObject(notification.toJson());
	}

	public void handleInclusionWhitelistCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final String deviceID) {
		// Adding to the whitelist alone does not open inclusion; switching to MODE_LIST starts or
		// restarts the 30-second inclusion window and sends the acknowledgement.
		accessPoint.addToInclusionWhiteList(deviceID);

		handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);

	}

	public void handleInclusionWhitelistCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final String deviceID,
			final byte[] inclusionKey, final boolean serviceInclusion) {

		// Service inclusion selects the device master key in service mode; otherwise the supplied
		// key is treated as the device's local key.
		final InclusionMetadata metaData = new InclusionMetadata(deviceID, serviceInclusion ? InclusionKeyMode.VIA_DEVICE_MASTER_KEY_SERVICE_MODE
				: InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, inclusionKey);

		accessPoint.addToInclusionWhiteList(metaData);

		handleSetInclusionModeCommand(callerID, requestID, accessPoint, InclusionMode.MODE_LIST);

	}

	public void handleSetInclusionModeCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint,
			final InclusionMode mode) {

		// A running inclusion timer is cancelled before the mode changes, so repeated calls
		// restart the window instead of stacking timers. A timer ID of 0 is treated as no timer.
		if ((accessPoint.getInclusionMode() != InclusionMode.MODE_OFF)
				&& (accessPoint.getInclusionTimerID() != 0)) {
			this.vertx.cancelTimer(accessPoint.getInclusionTimerID());
		}
		accessPoint.setInclusionMode(mode);
		if (mode != InclusionMode.MODE_OFF) {
			// The stored deadline and the timer use the same 30000 ms. A call at time 1000 stores
			// 31000, and InclusionTimeoutHandler fires about then unless a later call cancels it.
			final long timeoutTimestamp = System.currentTimeMillis() + 30000L;
			final long timerID = this.vertx.setTimer(30000L, new InclusionTimeoutHandler(accessPoint, this.vertx));
			accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
			accessPoint.setInclusionTimerID(timerID);
			// The mode change is published as an event with caller "event" and request ID -1,
			// separate from the acknowledgement sent to the caller.
			this.sendBackendResponseObject(
					this.createBackendNotificationMessage(accessPoint.getID(), "event", -1, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_ACTIVE));
		} else {
			this.sendBackendResponseObject(
					this.createBackendNotificationMessage(accessPoint.getID(), "event", -1, BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE));
		}

		// The caller is acknowledged for every mode, including MODE_OFF, after the event
		// notification.
		final JsonObject jsonObject = this.createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
				BackendNotificationType.RESPONSE_ACK);
		this.sendBackendResponseObject(jsonObject);
	}

	public void handleCoprocessorFactoryResetCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {

		// Only queues the transaction; any response to the caller comes from the transaction, not
		// from this method.
		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointCoprocessorFactoryResetTransaction(accessPoint, callerID, requestID);

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleCoprocessorGetDutyCycleCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {

		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDutyCycleTransaction(accessPoint, callerID, requestID);

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleCoprocessorGetCarrierSenseCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {

		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetCarrierSenseTransaction(accessPoint, callerID, requestID);

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleCoprocessorGetDefaultIpCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {

		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointCoprocessorGetDefaultIpTransaction(accessPoint, callerID, requestID);

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleCoprocessorReaddLinkPartnerCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {

		// Queues a transaction that adds all devices as link partners; as with the other
		// coprocessor commands, nothing is answered here.
		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointCoprocessorAddAllDevicesAsLinkPartnerTransaction(accessPoint, callerID,
				requestID);

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleGetAdapterMicCommand(final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint) {

		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointGetAdapterMicTransaction(accessPoint, callerID, requestID);

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleAccessPointExchangeCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPAccessPoint newAccessPoint,
			final ShareableHMIPDevice newAccessPointDevice) {

		// All checks must pass for an exchange: the two access points differ, and the new one has
		// no devices. Any device passed in for the new access point must carry that access point's
		// own ID. The old access point's network key backup must be done or pending restore. For
		// protocol version four or newer, its BBK state must be done or pending restore as well.
		// Any failed check falls through to the rejection below.
		if (!accessPoint.getID().equals(newAccessPoint.getID())) {
			if (!newAccessPoint.hasDevices()) {
				if ((newAccessPointDevice == null) || (newAccessPointDevice.getAccessPoint().getID().equals(newAccessPointDevice.getID()))) {
					if ((accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE)
							|| (accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.RESTORE_NEEDED)) {
						if (!accessPoint.isWebSocketProtocolVersionFourOrGreater() || (accessPoint.getBbkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE)
								|| (accessPoint.getBbkExchangeState() == AccessPointNetworkKeyExchangeState.RESTORE_NEEDED)) {
							// AccessPoints sind leer und Backups sind vorhanden
							// -> Exchange durchführen

							final AccessPointBlackListTimeoutHandler oldHandler = new AccessPointBlackListTimeoutHandler(accessPoint.getID(), this.vertx);
							// Both access points are blacklisted with a timeout and disconnected
							// before key data is loaded, so neither can reconnect while the
							// exchange runs.
							oldHandler.startTimeout();

							final AccessPointBlackListTimeoutHandler newHandler = new AccessPointBlackListTimeoutHandler(newAccessPoint.getID(), this.vertx);
							newHandler.startTimeout();

							final JsonObject terminateCommand = new JsonObject();
							terminateCommand.put("sgtin", accessPoint.getID());
							this.vertx.eventBus().request("topic.accesspoint.connection.force.disconnect", terminateCommand);

							final JsonObject terminateCommandNew = new JsonObject();
							terminateCommandNew.put("sgtin", newAccessPoint.getID());
							this.vertx.eventBus().request("topic.accesspoint.connection.force.disconnect", terminateCommandNew);

							final GetEncryptedKeysForExchangeResponseHandler responseHandler = new GetEncryptedKeysForExchangeResponseHandler(this.vertx, accessPoint,
									newAccessPoint, callerId, requestId);
							final PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
									PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ALL_KEY_EXCHANGE_DATA,
									accessPoint.getID());
							// Key data is loaded for the old access point; the response handler
							// receives both access points and the caller's IDs to carry on the
							// exchange.
							this.vertx.eventBus().request("persistence.hmip", commandDTO.toJson(), responseHandler);

							// Returning here skips the rejection, so on success the caller is only
							// answered from the response handler.
							return;
						}
					}
				}
			}
		}

		// Sonst nicht
		final AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(accessPoint.getID(), callerId, requestId,
				BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, newAccessPoint.getID());
		this.sendBackendResponseObject(notification.toJson());
	}

	public void handleAccessPointRouterInitCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint,
			final ShareableHMIPAccessPoint routerAccessPoint) {

		// In fixed-key mode no key data is fetched. The router is marked to wait for coprocessor
		// initialisation, the other access point is disconnected, and no response is sent to the
		// caller.
		if (this.fixNetworkKey) {
			// Im fixed network key mode wird kein encrypted networkkey geholt.
			routerAccessPoint.setLanRouterState(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR);

			final JsonObject terminateCommand = new JsonObject();
			terminateCommand.put("sgtin", accessPoint.getID());
			this.vertx.eventBus().request("topic.accesspoint.connection.force.disconnect", terminateCommand);

			return;
		} else if ((accessPoint.getID().equals(routerAccessPoint.getID()) == false)
				&& (routerAccessPoint.getDeviceMap().size() == 0)) {
			if ((accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE)
					|| (accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.RESTORE_NEEDED)) {
				// AccessPoints sind unterschiedlich und Backup wurde gezogen ->
				// Anfordern

				// Blacklisten
				final AccessPointBlackListTimeoutHandler routerHandler = new AccessPointBlackListTimeoutHandler(routerAccessPoint.getID(), this.vertx);
				// Only the router is blacklisted; the other access point is just disconnected.
				routerHandler.startTimeout();

				// Pendant trennen
				final JsonObject terminateCommand = new JsonObject();
				terminateCommand.put("sgtin", accessPoint.getID());
				this.vertx.eventBus().request("topic.accesspoint.connection.force.disconnect", terminateCommand);

				// ACHTUNG !!!
				// Die Abarbeitung geht hier direkt in den Handler
				// Es gibt KEINEN TransactionManager für das Holen der
				// encrypted Networkkey
				// deshalb darf es nur einen Durchgang je Client tatsächlich
				// geben

				final GetRouterEncryptedNetworkkeyResponseHandler responseHandler = new GetRouterEncryptedNetworkkeyResponseHandler(this.vertx, accessPoint,
						routerAccessPoint, callerId, requestId);
				final PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, accessPoint.getID());
				// Only network key exchange data is requested here, unlike the full key data
				// loaded for an access point exchange.
				this.vertx.eventBus().request("persistence.hmip", commandDTO.toJson(), responseHandler);

				return;
			}
		}

		// Also reached when the IDs match, the router already has devices, or the backup state
		// does not allow the exchange.
		final AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(accessPoint.getID(), callerId, requestId,
				BackendNotificationType.RESPONSE_ACCESSPOINT_ROUTER_KEY_EXCHANGE_REJECTED, routerAccessPoint.getID());
		this.sendBackendResponseObject(notification.toJson());
	}

	public void handleBlackListAddCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint,
			final String reasonParameter) {

		// Each entry records the current time and reason MIGRATION. An existing entry for the same
		// ID is replaced, and the caller's reason parameter is kept as reason data.
		final ShareableAccessPointBlackListItem blackListItem = new ShareableAccessPointBlackListItem(accessPoint.getID(), System.currentTimeMillis(), 0,
				ShareableAccessPointBlackListItem.BlackListReason.MIGRATION);
		blackListItem.setReasonData(reasonParameter);

		// The map entry is written before the transaction is queued, so the blacklist is in effect
		// even if the transaction has not yet run.
		this.blackListAccessPoints.put(accessPoint.getID(), blackListItem);

		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointBlackListAddTransaction(accessPoint, callerId, requestId);

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleBlackListRemoveCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint) {

		// Removing an ID that is not blacklisted has no effect, and the acknowledgement is still
		// sent.
		this.blackListAccessPoints.remove(accessPoint.getID());

		final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerId, requestId, BackendNotificationType.RESPONSE_ACK);
		// Unlike blacklist add, removal is acknowledged at once, before the transaction is queued.
		this.sendBackendResponseObject(notification.toJson());

		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointBlackListRemoveTransaction(accessPoint, callerId, requestId);

		TransactionManagement.queueTransaction(this.vertx, transaction);
	}

	public void handleAccessPointEmcCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint,
			final AccessPointEmcCommandDTO commandDTO) {

		// The EMC command type and payload are passed through from the DTO unchanged; this handler
		// does not check them.
		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointEmcTransaction(accessPoint, callerId, requestId,
				commandDTO.getEmcCommandType(), commandDTO.getEmcCommandData());

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}

	public void handleAccessPointProductionToolCommand(final String callerId, final int requestId, final ShareableHMIPAccessPoint accessPoint,
			final AccessPointProductionToolCommandDTO commandDTO) {

		// The production tool command type and payload are likewise passed through unchecked to
		// the queued transaction.
		final HmipTransaction transaction = TransactionTaskFactory.createAccessPointProductionToolTransaction(accessPoint, callerId, requestId,
				commandDTO.getProductionToolCommandType(), commandDTO.getProductionToolCommandData());

		TransactionManagement.queueTransaction(this.vertx, transaction);

	}
}
