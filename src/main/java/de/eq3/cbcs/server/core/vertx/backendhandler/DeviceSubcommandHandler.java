package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.OemContainerDescription;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.SmokeDetectorEvent;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.MissingNonOptionalParameterException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.ShareableBurstWarnHistory;
import de.eq3.cbcs.server.core.internal.pendingdata.PendingDeviceChannelValuesCommand;
import de.eq3.cbcs.server.core.internal.pendingdata.ShareableAccessPointDevicePendingCommands;
import de.eq3.cbcs.server.core.otau.authorization.SmokeDetectorUpdateDoAuthorizationHandler;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.task.protocol.ApplicationTask;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.CyclicSmokeDetectorAwakening;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.live_otau.command.LiveOTAUCommandType;
import de.eq3.cbcs.server.core.vertx.dto.live_otau.command.LiveOTAUGenericDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.RestoreConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.RestoreLinkConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.HmipTransactionPriority;
import de.eq3.cbcs.transaction.hmip.task.HmipTask;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceUpdateCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUForceDeviceUpdateCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUGenericDeviceCommandDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device command handler for all device related commands
 *
 */
public class DeviceSubcommandHandler extends AbstractSubcommandHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceSubcommandHandler.class);

	/**
	 * Creates a new DeviceSubcommandHandler
	 *
	 * @param vertx The Vertx instance
	 */
	public DeviceSubcommandHandler(Vertx vertx) {
		super(vertx);
	}

	/**
	 * Excludes a device and the related links and provides a transaction task to the transaction subsystem
	 *
	 * @param callerID            the caller id
	 * @param requestID           the request id
	 * @param accessPoint         the access point
	 * @param device              the device to exclude
	 * @param sendExclusionRequest true: send an exclusion request to the device, false: exclude the device only
	 * @throws InvalidParameterLengthException On invalid parameter length
	 */
	public void handleExcludeCommand(String callerID, int requestID,
									 ShareableHMIPAccessPoint accessPoint, IDevice device, boolean sendExclusionRequest)
			throws InvalidParameterLengthException {
		// Shared device map, used below to look up link partners by their id.
		LocalMap<String, IDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

		// The state is set and saved before anything is queued, so the stored device already reads
		// TO_BE_EXCLUDED while transactions are in flight.
		device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
		PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
		sendPersistenceCommandObject(commandDTO.toJson());

		accessPoint.removeFromInclusionWhiteList(device.getID());
		// Three cases. A reachable device always gets the exclude transaction. An unreachable
		// device that must receive an exclusion request gets none, and the caller is told
		// TRANSMISSION_PENDING. An unreachable device excluded only locally still gets the
		// transaction, since no request to the device is needed.
		if (device.isReachable()) {
			HmipTransaction transaction = TransactionTaskFactory.createExcludeTransaction(accessPoint, device,
					sendExclusionRequest, callerID, requestID);
			TransactionManagement.queueTransaction(vertx, transaction);
		} else if (sendExclusionRequest) {
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.TRANSMISSION_PENDING));
		} else {
			HmipTransaction transaction = TransactionTaskFactory.createExcludeTransaction(accessPoint, device,
					sendExclusionRequest, callerID, requestID);
			TransactionManagement.queueTransaction(vertx, transaction);
		}

		// removing links of device to be excluded
		List<IChannel> channels = device.getChannelList();
		for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
			IChannel channel = channels.get(channelIndex);
			// One partner entry per channel of the excluded device, already marked TO_BE_REMOVED.
			// It is found in the partner channel's list through LinkPartner.equals, so it must
			// compare equal to the stored entry for this device and channel. set() then swaps the
			// stored entry for this one.
			LinkPartner excludedLinkPartner = new LinkPartner(device.getID(), channelIndex,
					device.getAddress());
			excludedLinkPartner.setState(LinkState.TO_BE_REMOVED);

			for (LinkPartner linkPartner : channel.getLinkPartners()) {
				// Central device links and links back into the excluded device itself are skipped.
				// Only links held by other devices need a removal.
				if (!linkPartner.isCentralDeviceLink()
						&& !linkPartner.getLinkPartnerID().equals(device.getID())) {
					IDevice secondDevice = deviceMap.get(linkPartner.getLinkPartnerID());
					if (secondDevice != null) {
						IChannel linkPartnerChannel = secondDevice.getChannel(linkPartner.getChannelIndex());
						int index = linkPartnerChannel.getLinkPartners().indexOf(excludedLinkPartner);
						// The partner holds no matching back reference, so there is nothing to
						// mark, persist or remove for it.
						if (index == -1) {
							continue;
						}
						linkPartnerChannel.getLinkPartners().set(index, excludedLinkPartner);
						secondDevice.updateLinkConfigPending();

						// inform stored devices and client that the config is pending
						VertxNotificationUtil.createAndSendConfigPending(vertx, secondDevice);

						commandDTO = new PersistenceDeviceCommandDTO(
								PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, secondDevice.getID());
						sendPersistenceCommandObject(commandDTO.toJson());

						// An unreachable partner gets no transaction. Its TO_BE_REMOVED entry is
						// persisted above and stays pending.
						if (secondDevice.isReachable()) {
							HmipTransaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(accessPoint,
									secondDevice, linkPartner.getChannelIndex(), excludedLinkPartner, callerID, requestID, false);
							TransactionManagement.queueTransaction(vertx, transaction);
						}
					}
				}
			}
		}

		// Only a local-only exclusion deletes the stored device and reports DEVICE_EXCLUDED here,
		// with "event" as caller id. With an exclusion request the stored device stays in
		// TO_BE_EXCLUDED.
		if (!sendExclusionRequest) {
			commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID());
			sendPersistenceCommandObject(commandDTO.toJson());

			DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(),
					"event", requestID,
					BackendNotificationType.DEVICE_EXCLUDED);
			sendBackendResponseObject(notification.toJson());
		}

	}

	/**
	 * Provides a setValueCommand to the transaction subsystem, the transaction till then is responsible for
	 * informing the caller about the outcome
	 *
	 * @param callerID       the caller id
	 * @param requestID      the request id
	 * @param accessPoint    the access point
	 * @param device         the device
	 * @param channelIndex   the channel
	 * @param parameters     the values to set
	 * @throws ParameterNotFoundException   In case a parameter does not exists
	 * @throws ConversionException          On value conversion issues
	 * @throws InvalidParameterLengthException On invalid parameter length
	 * @throws InvalidEnumValueException On invalid enumeration value
	 * @throws MissingNonOptionalParameterException In case a non optional parameter is missing
	 */
	public void handleSetValueCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, Map<String, Object> parameters)
					throws ParameterNotFoundException, ConversionException, InvalidParameterLengthException,
					InvalidEnumValueException, MissingNonOptionalParameterException {

		// The burst check runs before the transaction is built, so every set-value call is
		// counted. This includes calls that end with no tasks and calls that throw while the
		// transaction is built.
		checkDeviceBurstLimit(accessPoint, device);
		// The cast keeps only the low eight bits: channel 200 becomes (byte) -56, so indices above
		// 127 arrive negative.
		HmipTransaction transaction = TransactionTaskFactory.createDirectExecutionTransaction(device, accessPoint,
				(byte) channelIndex, parameters, callerID, requestID, null, TargetInterfaceType.ANY);
		// No tasks means nothing to send. The caller is acknowledged at once and nothing is
		// queued.
		if (transaction.getTasks().size() == 0) {
			logger.debug("AP {}: Set value transaction has no tasks, parameters: {}", accessPoint.getID(), parameters.toString());
			DeviceChannelNotificationDTO notification = new DeviceChannelNotificationDTO(accessPoint.getID(), device.getID(),
					channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
			sendBackendResponseObject(notification.toJson());
			return;
		}

		// Non permanent listeners receive the frame later, so the command is recorded as pending
		// for the device before the transaction is queued.
		if (device.getListenerMode().isNonPermanentListener()) {
			ShareableAccessPointDevicePendingCommands accessPointDevicePendingCommands = ShareableAccessPointDevicePendingCommands.getAccessPointDevicePendingCommands(accessPoint.getID(), vertx);
			PendingDeviceChannelValuesCommand pendingDeviceChannelValuesCommand = new PendingDeviceChannelValuesCommand(accessPoint.getID(), device.getID(), channelIndex, callerID, requestID, BackendCommandType.DEVICE_VALUE_SET, parameters);
			// Only the first ApplicationTask sets the application sequence number. Without any
			// ApplicationTask the pending command keeps none.
			for (HmipTask task : transaction.getTasks()) {
				if (task instanceof ApplicationTask) {
					ApplicationHeader requestHeader = (ApplicationHeader) ((ApplicationTask) task).getSendFrameCommand().getFrame().getHeader();
					pendingDeviceChannelValuesCommand.setApplicationSequenceNumber(requestHeader.getApplicationSequencenumber());
					break;
				}
			}
			accessPointDevicePendingCommands.getPendingDeviceCommands(device.getID()).addPendingDeviceChannelValuesCommand(pendingDeviceChannelValuesCommand);
		}
		logger.trace("AP {}: Set value for address {} transaction ID {}", accessPoint.getID(), device.getAddress(),
				transaction.getId());
		TransactionManagement.queueTransaction(vertx, transaction);
	}

	/**
	 * Provides a setValueCommand to the transaction subsystem, the transaction till then is responsible for
	 * informing the caller about the outcome. This call sends the message to the adapter and, with LAN routing
	 * enabled, to the backbone too, for handling multicasts from the server
	 *
	 * @param callerID       the caller id
	 * @param requestID      the request id
	 * @param accessPoint    the access point
	 * @param device         the device
	 * @param channelIndex   the channel
	 * @param parameters     the values to set
	 * @param deviantAddress address to send the request (e.g. list master multicasting)
	 * @throws ParameterNotFoundException   In case a parameter does not exists
	 * @throws ConversionException          On value conversion issues
	 * @throws InvalidParameterLengthException On invalid parameter length
	 * @throws InvalidEnumValueException On invalid enumeration value
	 * @throws MissingNonOptionalParameterException In case a non optional parameter is missing
	 */
	public void handleSetValueCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, Map<String, Object> parameters, String deviantAddress)
					throws ParameterNotFoundException, ConversionException, InvalidParameterLengthException,
					InvalidEnumValueException, MissingNonOptionalParameterException {

		checkDeviceBurstLimit(accessPoint, device);
		// This transaction is built for the adapter only, with multicast listener priority. The
		// LAN backbone gets its own transaction below. Unlike the other overload, no pending
		// command is recorded for non permanent listeners.
		HmipTransaction transaction = TransactionTaskFactory.createDirectExecutionTransaction(device,
				accessPoint, (byte) channelIndex, parameters, callerID, requestID, deviantAddress,
				HmipTransactionPriority.MULTICAST_LISTENER, TargetInterfaceType.ADAPTER);

		if (transaction.getTasks().size() == 0) {
			logger.debug("AP {}: Set value transaction has no tasks, parameters: {}", accessPoint.getID(), parameters.toString());
			DeviceChannelNotificationDTO notification = new DeviceChannelNotificationDTO(accessPoint.getID(), device.getID(),
					channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
			sendBackendResponseObject(notification.toJson());
			return;
		}

		boolean lanRoutingEnabled = ServiceProperties.getBool("Lan.Routing.Enabled", false);
		// With LAN routing the same request is built a second time for the backbone and queued
		// before the adapter transaction. Both carry the same caller and request id.
		if (lanRoutingEnabled) {
			HmipTransaction backboneTransaction = TransactionTaskFactory.createDirectExecutionTransaction(device,
					accessPoint, (byte) channelIndex, parameters, callerID, requestID, deviantAddress,
					HmipTransactionPriority.MULTICAST_LISTENER, TargetInterfaceType.BACKBONE);
			TransactionManagement.queueTransaction(vertx, backboneTransaction);
		}
		// Logs the deviant address the frame is sent to, not the device address.
		logger.trace("AP {}: Set value for address {} transaction ID {}", accessPoint.getID(), deviantAddress,
				transaction.getId());
		TransactionManagement.queueTransaction(vertx, transaction);
	}

	/**
	 * Sets or clears the BURST_LIMIT_WARNING state of channel 0. Devices without that state
	 * parameter on channel 0 are left untouched. Only non permanent listeners are counted. For
	 * permanent listeners the result is always false, which clears a warning that is still set.
	 */
	private void checkDeviceBurstLimit(ShareableHMIPAccessPoint accessPoint, IDevice device) {
		IChannel channel0 = device.getChannel(0);
		if (channel0 != null && channel0.getStateParameter("BURST_LIMIT_WARNING") != null) {
			boolean warnLimitReached = false;
			long timestamp = System.currentTimeMillis();

			// non permanent listeners: record the transmission and check whether the burst limit is reached
			if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER) {
				LocalMap<String, ShareableBurstWarnHistory> burstWarnHistoryMap = vertx.sharedData().getLocalMap(
						ShareableBurstWarnHistory.MAP_NAME);
				ShareableBurstWarnHistory history = burstWarnHistoryMap.get(device.getID());
				// The history is created lazily, one per device id, in a shared local map, so
				// counting continues across calls and handler instances.
				if (history == null) {
					history = new ShareableBurstWarnHistory(device.getID());
					burstWarnHistoryMap.put(history.getDeviceId(), history);
				}
				// Records this call's timestamp and reports whether the limit is reached with it.
				warnLimitReached = history.addTimestampAndCheck(timestamp);
			}

			IParameterValue value = channel0.getParameterValue("BURST_LIMIT_WARNING");
			// update the warning only if there is no value yet or it differs from the current state
			if (value == null || !value.getValue().equals(warnLimitReached)) {
				VertxNotificationUtil.setDeviceToBurstWarnLimit(vertx, accessPoint.getID(), device.getID(),
						warnLimitReached);
			}
		}
	}

	/**
	 * Sends a get value command to the device, the result will be send as notification to the caller
	 *
	 * @param callerID         the caller id
	 * @param requestID        the request id
	 * @param accessPoint      the responsible access point
	 * @param device           the device
	 * @param channelIndex     the channel to retrieve the values
	 */
	public void handleGetValueCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		// Answered from the values cached on the channel, without contacting the device.
		// Parameters without a cached value are left out. A channel type without a state
		// description yields an empty map, which is still sent as RESPONSE_STATUS_DATA.
		HashMap<String, Object> deviceValues = new HashMap<>();
		IChannel channel = device.getChannel(channelIndex);
		StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription()
				.getStateDescription();
		if (stateDescription != null) {
			for (StateParameter stateParameter : stateDescription.getParameters()) {
				IParameterValue value = channel.getParameterValue(stateParameter.getName());
				if (value != null) {
					deviceValues.put(stateParameter.getName(), value.getValue());
				}
			}
		}
		DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(),
				device.getID(), channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_STATUS_DATA,
				deviceValues);
		sendBackendResponseObject(notification.toJson());
	}

	/**
	 * Sends a get value request to the device
	 *
	 * @param callerId         the caller id
	 * @param requestId        the request id
	 * @param accessPoint      the access point
	 * @param device           the device
	 * @param channelIndex     the channel to retrieve state parameters
	 */
	public void handleAskValueCommand(String callerId, int requestId, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex) {
		// With the access point disconnected, a backbone router cannot be reached. It is marked
		// unreachable, and the caller gets UNREACH instead of a queued request. The cast requires
		// an HMIPDevice.
		if (!accessPoint.isConnected() && DeviceAddressingUtil.isBackboneRouter((HMIPDevice) device)) {
			VertxNotificationUtil.setDeviceToUnreach(vertx, accessPoint.getID(), device.getID());
			DeviceChannelNotificationDTO notification = new DeviceChannelNotificationDTO(accessPoint.getID(), device.getID(),
					channelIndex, callerId, requestId, BackendNotificationType.UNREACH);
			sendBackendResponseObject(notification.toJson());
		} else {
			HmipTransaction transaction = TransactionTaskFactory.createRequestStatusTransaction(device, accessPoint, callerId,
					requestId, channelIndex);
			TransactionManagement.queueTransaction(vertx, transaction);
		}
	}

	/**
	 * Sends a ask service parameter request to the device
	 *
	 * @param callerID    the caller id
	 * @param requestID   the request id
	 * @param accessPoint the access point
	 * @param device      the device
	 */
	public void handleAskServiceParameterCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device) {
		ConfigurationDescription serviceDesription = device.getDeviceDescription().getServiceDescription();
		// A device type without service parameters has nothing to ask. The caller gets
		// UNKNOWN_PARAMETER, and no transaction is queued.
		if (serviceDesription.getParameters().size() == 0) {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(),
					callerID, requestID, BackendNotificationType.UNKNOWN_PARAMETER);
			sendBackendResponseObject(notification.toJson());
		} else {
			HmipTransaction transaction = TransactionTaskFactory.createRequestServiceParameterTransaction(device,
					accessPoint, callerID, requestID);
			TransactionManagement.queueTransaction(vertx, transaction);
		}
	}

	/**
	 * Sends a ask routing table command to the device
	 *
	 * @param callerID    the caller id
	 * @param requestID   the request id
	 * @param accessPoint the access point
	 * @param device      the device
	 */
	public void handleAskRoutingTableCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device) {
		// The presence of ROUTER_MODULE_ENABLED on channel 0 serves as the check for a router
		// capable device. Without it the caller gets INVALID_DEVICE_TYPE.
		ConfigurationParameter routerModuleParameter = device.getChannel(0)
				.getConfigurationParameter("ROUTER_MODULE_ENABLED");
		if (routerModuleParameter == null) {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(),
					callerID, requestID, BackendNotificationType.INVALID_DEVICE_TYPE);
			sendBackendResponseObject(notification.toJson());
		} else {
			HmipTransaction transaction = TransactionTaskFactory.createRequestRoutingTableTransaction(device,
					accessPoint, callerID, requestID);
			TransactionManagement.queueTransaction(vertx, transaction);
		}
	}

	/**
	 * Send a set config command to the device, as soon as the device is reachable the values will be send
	 * via transaction into the network.
	 * A transaction message with the response status is send via eventbus to the caller and or to interested registrations (depends on caller)
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point instance
	 * @param device         the device instance
	 * @param channelIndex   the channel
	 * @param parameters     a map of values to set
	 * @throws ParameterNotFoundException The parameter are invalid
	 * @throws ConversionException        On type issues
	 */
	public void handleSetConfigCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex,
			Map<String, Object> parameters) throws ParameterNotFoundException, ConversionException
	{

		// The device is marked and announced as config pending before the values are stored, so
		// clients see the pending state at once.
		device.setDeviceConfigPending(true);
		VertxNotificationUtil.createAndSendConfigPending(vertx, device);

		PersistenceCommandType persistenceCommandType = PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION;
		// A TWO_POINT_HYSTERESIS entry selects saving without optimization for the whole parameter
		// map, not just that value.
		if (parameters.containsKey("TWO_POINT_HYSTERESIS"))
		{
			persistenceCommandType = PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION;
		}

		PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
				persistenceCommandType, device.getID(), channelIndex, parameters);
		// The rest runs only after persistence has answered, so the pending configuration is
		// stored before it is loaded again for sending.
		sendPersistenceCommandObject(commandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {
			@Override
			public void handle(AsyncResult<Message<JsonObject>> event) {
				// Reachability is checked when persistence answers, not when the command arrived.
				// An unreachable device keeps its stored pending configuration, and the caller
				// gets TRANSMISSION_PENDING.
				if (device.isReachable()) {
					// get result of config save and transfer it to the sender
					PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
							PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device.getID(),
							channelIndex);
					sendPersistenceCommandObject(commandDTO.toJson(), new SendPendingConfigurationResponseHandler(vertx,
							channelIndex, device, accessPoint, callerID, requestID));
				} else {
					sendBackendResponseObject(
							createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
									BackendNotificationType.TRANSMISSION_PENDING));
				}
			}
		});
	}

	/**
	 * Request the device config from the database.
	 *
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point instance
	 * @param device         the device instance
	 * @param channelIndex   the channel
	 */
	public void handleGetConfigCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex)
	{
		// Reads the stored configuration without asking the device. The reply goes to
		// GetConfigurationResponseHandler.
		PersistenceDeviceChannelCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(),
				channelIndex);

		GetConfigurationResponseHandler responseHandler = new GetConfigurationResponseHandler(vertx, accessPoint.getID(), device.getID(), channelIndex, callerID, requestID);

		vertx.eventBus().request("persistence.hmip", commandDTO.toJson(), responseHandler);
	}

	/**
	 * Sends the transaction subsystem command to ask all configurations from the device described in the channel
	 *
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point instance
	 * @param device         the device instance
	 * @param channelIndex   the channel
	 */
	public void handleAskConfigCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex)
	{
		TransactionSubsystemDynamicCommandDTO commandDTO = new TransactionSubsystemDynamicCommandDTO(
				accessPoint.getID(), device.getID(), TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG,
				callerID, requestID, channelIndex);
		// No reply handler is given, so the answer of the transaction subsystem is not awaited
		// here.
		vertx.eventBus().request("transaction.subsystem", commandDTO.toJson());
	}

	/**
	 * Restore the devices parameter of the channel or all channels
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point instance
	 * @param device         the device instance
	 * @param channelIndex   the channel or all channels (-1)
	 * @throws InvalidParameterLengthException On invalid parameter length
	 * @throws DeviceNotFoundException On an invalid device
	 * @throws WrongAccessPointException On an invalid access point
	 */
	public void handleRestoreConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex)
					throws InvalidParameterLengthException, DeviceNotFoundException, WrongAccessPointException {


		// -1 restores every channel with deltaToDefault true. Any other value restores that single
		// channel with deltaToDefault false.
		if (channelIndex == -1)
		{
			for (int i = 0; i < device.getChannelList().size(); i++)
			{
				handleRestoreChannelConfigCommand(callerID, requestID, accessPoint, device, i, true);
			}
		}
		else
		{
			handleRestoreChannelConfigCommand(callerID, requestID, accessPoint, device, channelIndex, false);
		}
	}

	/**
	 * Restore the devices channel parameter
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point instance
	 * @param device         the device instance
	 * @param channelIndex   the channel
	 * @param deltaToDefault         restore only the delta (non default parameter have to be set)
	 * @throws InvalidParameterLengthException On invalid parameter length
	 * @throws DeviceNotFoundException On unknown devices
	 * @throws WrongAccessPointException On an invalid access point
	 */
	private void handleRestoreChannelConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, int channelIndex, boolean deltaToDefault)
					throws InvalidParameterLengthException, DeviceNotFoundException, WrongAccessPointException
	{
		// The config load is sent asynchronously. The link handling below does not wait for its
		// answer.
		IPersistenceCommandDTO commandDTO = new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, device.getID(),
				channelIndex);

		RestoreConfigurationResponseHandler configResponseHandler = new RestoreConfigurationResponseHandler(vertx,
				accessPoint, device, channelIndex, callerID, requestID, deltaToDefault);
		sendPersistenceCommandObject(commandDTO.toJson(), configResponseHandler);

		// if we have to restore config we have to restore links too
		IChannel channel = device.getChannel(channelIndex);
		if (channel.getLinkPartners().size() > 0)
		{
			// hasLinkConfiguration decides two things below: the state a link is reset to, and
			// whether non central links get a create transaction.
			boolean hasLinkConfiguration = channel.getChannelDescription().getChannelTypeDescription()
					.getLinkConfigurationDescription().getParameters().size() > 0;

			// mark all link partners excluding removed ones to be added again
			for (LinkPartner linkPartner : channel.getLinkPartners())
			{
				// skip the links which have to be removed
				if (linkPartner.getState() != LinkState.TO_BE_REMOVED)
				{
					// Rules: TO_BE_ADDED_AND_CONFIGURED stays as it is. Channels needing a create
					// link and having link configuration go to TO_BE_ADDED_AND_CONFIGURED. All
					// others go to TO_BE_ADDED.
					if (linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED)
					{
						// keep config mode
					}
					else if (isChannelTypeNeedingCreateLink(channel) && hasLinkConfiguration)
					{
						linkPartner.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
					}
					else
					{
						linkPartner.setState(LinkState.TO_BE_ADDED);
					}
				}
			}

			// signal config pending
			device.updateLinkConfigPending();

			// The new states are announced and persisted before any transaction is queued, so the
			// stored states match what the transactions work on.
			VertxNotificationUtil.createAndSendConfigPending(vertx, device);
			commandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
			sendPersistenceCommandObject( commandDTO.toJson() );

			// Create link transaction for reachable devices only
			if (device.isReachable())
			{
				// Create link transactions
				for (LinkPartner linkPartner : channel.getLinkPartners())
				{
					// Links left in TO_BE_REMOVED above get their remove transaction as part of
					// the restore.
					if (linkPartner.getState() == LinkState.TO_BE_REMOVED)
					{
						HmipTransaction transaction = TransactionTaskFactory.createRemoveLinkTransaction(accessPoint,
								device, channelIndex, linkPartner, callerID, requestID, true);
						TransactionManagement.queueTransaction(vertx, transaction);
					}
					else if (linkPartner.getState() == LinkState.TO_BE_ADDED ||
							linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED)
					{
						// Central device links need no partner device, so they are always
						// recreated.
						if (linkPartner.isCentralDeviceLink())
						{
							HmipTransaction transaction = TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(accessPoint,
									device, channelIndex, linkPartner.getChannelIndex(), callerID, requestID,
									linkPartner.getState(), true);
							TransactionManagement.queueTransaction(vertx, transaction);
						}
						else if (!hasLinkConfiguration || isChannelTypeNeedingCreateLink(channel))
						{
							// A channel with link configuration that does not need a create link
							// gets no create transaction from this side. A partner unknown to the
							// access point is skipped.
							IDevice secondDevice = getDevice(accessPoint, linkPartner.getLinkPartnerID());

							if (secondDevice != null)
							{
								HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint, device,
										channelIndex, secondDevice, linkPartner.getChannelIndex(), callerID, requestID,
										linkPartner.getState(), true, true);
								TransactionManagement.queueTransaction(vertx, transaction);
							}
						}
					}
				}
			}

			// restore link configuration for valid links including the offline ones
			for (LinkPartner linkPartner : channel.getLinkPartners())
			{
				if (linkPartner.getState() != LinkState.TO_BE_REMOVED)
				{
					// A link counts as valid if it is central or its partner is known to the
					// access point. Unknown partners get no link configuration load.
					boolean valid = false;

					if (linkPartner.isCentralDeviceLink())
					{
						valid = true;
					}
					else
					{
						IDevice linkPartnerDevice = getDevice(accessPoint, linkPartner.getLinkPartnerID());

						if (linkPartnerDevice != null)
						{
							valid = true;
						}
					}

					if (valid)
					{
						commandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK,
								device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());

						RestoreLinkConfigurationResponseHandler linkConfigResponseHandler = new RestoreLinkConfigurationResponseHandler(vertx,
								accessPoint, device, channelIndex, linkPartner, callerID, requestID, deltaToDefault);
						sendPersistenceCommandObject(commandDTO.toJson(), linkConfigResponseHandler);
					}
				}
			}
		}
	}

	/**
	 * Clones the device parameter of one channel or all channels of targetDevice
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point instance
	 * @param sourceDevice         the device instance
	 * @param channelIndex   the channel or all channels (-1)
	 * @param targetDevice the destination of the cloned data
	 * @throws InvalidParameterLengthException On invalid parameter length
	 * @throws DeviceNotFoundException On unknown devices
	 * @throws WrongAccessPointException On an invalid access point
	 */
	public void handleCloneConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice sourceDevice, int channelIndex, IDevice targetDevice)
					throws InvalidParameterLengthException, DeviceNotFoundException, WrongAccessPointException {

		// Cloning requires equal device types. Otherwise the caller gets INVALID_DEVICE_TYPE and
		// nothing is sent.
		if (sourceDevice.getDeviceType().equals(targetDevice.getDeviceType()))
		{
			// -1 clones every source channel with deltaToDefault true. A single channel uses
			// false.
			if (channelIndex == -1)
			{
				for (int i = 0; i < sourceDevice.getChannelList().size(); i++)
				{
					handleCloneChannelConfigCommand(callerID, requestID, accessPoint, sourceDevice, targetDevice, i ,true);
				}
			}
			else
			{
				handleCloneChannelConfigCommand(callerID, requestID, accessPoint, sourceDevice, targetDevice, channelIndex, false);
			}
		}
		else
		{
			logger.trace("The cloning is not allowed, the devices doesn't have the same type");
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerID,
					requestID, BackendNotificationType.INVALID_DEVICE_TYPE));
		}
	}

	/**
	 * Clones the devices channel parameter
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point instance
	 * @param sourceDevice         the device instance
	 * @param targetDevice the destination of the cloned data
	 * @param channelIndex   the channel
	 * @param deltaToDefault         restore only the delta (non default parameter have to be set)
	 * @throws InvalidParameterLengthException On invalid parameter length
	 * @throws DeviceNotFoundException On unknown devices
	 * @throws WrongAccessPointException On an invalid access point
	 */
	private void handleCloneChannelConfigCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice sourceDevice, IDevice targetDevice, int channelIndex, boolean deltaToDefault)
					throws InvalidParameterLengthException, DeviceNotFoundException, WrongAccessPointException
	{
		// The source's stored configuration is loaded, and the response handler applies it to the
		// target device.
		PersistenceDeviceChannelCommandDTO persistenceCommandDTO = new PersistenceDeviceChannelCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, sourceDevice.getID(),
				channelIndex);
		RestoreConfigurationResponseHandler configResponseHandler = new RestoreConfigurationResponseHandler(vertx,
				accessPoint, targetDevice, channelIndex, callerID, requestID, deltaToDefault);
		sendPersistenceCommandObject(persistenceCommandDTO.toJson(), configResponseHandler);

		// if we have to clone config we have to clone links too
		IChannel channel = sourceDevice.getChannel(channelIndex);
		if (channel.getLinkPartners().size() > 0)
		{
			// send link create commands for all link partners of the source channel
			for (LinkPartner linkPartner : channel.getLinkPartners())
			{
				String linkPartnerID = linkPartner.getLinkPartnerID();

				// Self references are remapped. For example, a link from source channel 1 to
				// source channel 3 becomes a link from target channel 1 to target channel 3. A
				// link pointing at the target points back at the source instead.
				if (linkPartnerID.equals(sourceDevice.getID()))
				{
					linkPartnerID = targetDevice.getID();
				}
				else if (linkPartnerID.equals(targetDevice.getID()))
				{
					linkPartnerID = sourceDevice.getID();
				}

				LinkCommandDTO commandDTO = new LinkCommandDTO(accessPoint.getID(), targetDevice.getID(), channelIndex,
						callerID, requestID, BackendCommandType.LINK_CREATE, linkPartnerID, linkPartner.getChannelIndex());
				// Each link goes through the normal LINK_CREATE backend command rather than a
				// direct transaction. No reply is awaited.
				vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			}

			// restore link configuration of all links
			for (LinkPartner linkPartner : channel.getLinkPartners())
			{
				// The link configuration is loaded from the source's stored link under the
				// original partner id, not the remapped one.
				persistenceCommandDTO = new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK,
						sourceDevice.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());

				RestoreLinkConfigurationResponseHandler linkConfigResponseHandler = new RestoreLinkConfigurationResponseHandler(vertx,
						accessPoint, targetDevice, channelIndex, linkPartner, callerID, requestID, deltaToDefault);
				sendPersistenceCommandObject(persistenceCommandDTO.toJson(), linkConfigResponseHandler);
			}
		}
	}

	/**
	 * Start the firmware update procedure
	 *
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point
	 * @param device         the device
	 * @param commandDTO     the command DTO with the patched devices data
	 */
	public void handleDoUpdateDeviceCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device, DeviceUpdateCommandDTO commandDTO) {
		boolean startDoUpdate = false;

		// Old Smoke Detector wake up and send the current smoke event that device go to next mode
		if (CyclicSmokeDetectorAwakening.isOldSmokeDetector(device)) {
			try {
				Map<String, Object> parameters = new HashMap<>();
				parameters.put("SMOKE_DETECTOR_EVENT", SmokeDetectorEvent.NO_OPERATION_REPEATED.name());
				boolean lanRoutingEnabled = ServiceProperties.getBool("Lan.Routing.Enabled", false);
				if (lanRoutingEnabled) {
					HmipTransaction backboneTransaction = TransactionTaskFactory.createDirectExecutionTransaction(device,
							accessPoint, (byte) 1, parameters, "WakeUpSD", requestID, null,
							TargetInterfaceType.BACKBONE);
					TransactionManagement.queueTransaction(vertx, backboneTransaction);
				}
				HmipTransaction transaction = TransactionTaskFactory.createDirectExecutionTransaction(device,
						accessPoint, (byte) 1, parameters, "WakeUpSD", requestID, null, TargetInterfaceType.ADAPTER);
				TransactionManagement.queueTransaction(vertx, transaction);
			} catch (Exception e) {
				logger.warn("AP {}: Device {} Could not create smoke detector event frame.", accessPoint.getID(), device.getID());
			}
		}

		// With external authorization every device may start. Otherwise only types other than "SD"
		// and "SWSD-2" start directly. Those two start an authorization handler, and the caller is
		// told TRANSMISSION_PENDING.
		if (ServiceProperties.getBool("FirmwareUpdate.BG.OTAU.Authorization.External", false)) {
			startDoUpdate = true;
		} else if (!device.getDeviceType().getDeviceDescription().getType().equals("SD") &&
				!device.getDeviceType().getDeviceDescription().getType().equals("SWSD-2")) {
			startDoUpdate = true;
		} else {
			new SmokeDetectorUpdateDoAuthorizationHandler(vertx, device).start();
			sendBackendResponseObject(
					createBackendNotificationMessage(accessPoint.getID(), callerID, requestID,
							BackendNotificationType.TRANSMISSION_PENDING));
		}

		// A forced update with a nonzero firmware version is sent regardless of startDoUpdate,
		// also for a smoke detector whose authorization handler was just started. Version 0 falls
		// back to the normal start path.
		if ((commandDTO.getCommandType() == BackendCommandType.DEVICE_DO_UPDATE_FORCED) && (commandDTO.getAvailableFirmwareVersion() != 0)) {
			OTAUForceDeviceUpdateCommandDTO command = new OTAUForceDeviceUpdateCommandDTO(callerID, requestID,
					OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE_FORCED, accessPoint.getID(),
					device.getID(), commandDTO.getAvailableFirmwareVersion());

			vertx.eventBus().request("firmware.update.subsystem.command", command.toJson());
		} else if (startDoUpdate) {
			OTAUGenericDeviceCommandDTO command = new OTAUGenericDeviceCommandDTO(callerID, requestID,
					OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE, accessPoint.getID(),
					device.getID());

			vertx.eventBus().request("firmware.update.subsystem.command", command.toJson());
		}
	}

	/**
	 * Cancel the firmware update procedure started with a do update command
	 *
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point
	 * @param device         the device
	 */
	public void handleDoUpdateCancelPendingDeviceCommand(String callerID, int requestID, ShareableHMIPAccessPoint accessPoint,
			IDevice device) {
		BackendNotificationType notificationType = BackendNotificationType.RESPONSE_NAK;

		// Only a pending do-update can be cancelled, and it goes back to READY_FOR_UPDATE. In any
		// other state nothing changes and the caller gets RESPONSE_NAK. The cast requires an
		// HMIPDevice.
		if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
			((HMIPDevice) device).setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);

			PersistenceDeviceCommandDTO persistenceCommandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
			sendPersistenceCommandObject(persistenceCommandDTO.toJson());

			notificationType = BackendNotificationType.RESPONSE_ACK;

			// The state change is broadcast as an event with request id -1, in addition to the ACK
			// sent to the caller below.
			sendBackendResponseObject(
					new DeviceUpdateStateNotificationDTO(accessPoint.getID(), device.getID(),
							"event", -1,
							BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
							device.getUpdateState().name(), device.getLiveUpdateState().name(),
							device.getLiveServerUpdateState().name()).toJson());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("handleDoUpdateCancelPendingDeviceCommand: NotificationType: {}", notificationType);
		}

		sendBackendResponseObject(
				createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, notificationType));
	}

	/**
	 * Start the live firmware update procedure
	 *
	 * @param callerId the caller id to correlate request to the sender
	 * @param requestId the request id to correlate notification to the request
	 * @param accessPoint the access point of the device
	 * @param device the device to update
	 */
	public void handleLiveUpdateDeviceCommand(String callerId, int requestId, ShareableHMIPAccessPoint accessPoint,
			IDevice device) {
		// Only these two live update states allow a start. Any other state gets RESPONSE_NAK.
		if (device.getLiveUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE ||
				device.getLiveUpdateState() == HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE) {
			LiveOTAUGenericDeviceCommandDTO command = new LiveOTAUGenericDeviceCommandDTO(callerId, requestId,
					LiveOTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE, accessPoint.getID(),
					device.getID());

			vertx.eventBus().request("firmware.live.update.subsystem.command", command.toJson());
		} else {
			sendBackendResponseObject(createBackendNotificationMessage(accessPoint.getID(), callerId,
					requestId, BackendNotificationType.RESPONSE_NAK));
		}
	}

	/**
	 * Inform the link partners of the device's receiver channels and the routing that the listener mode has changed
	 *
	 * @param callerID       the caller
	 * @param requestID      the request id to match request and send notifications
	 * @param accessPoint    the access point
	 * @param device         the device triggering the link update / routing update
	 */
	public void handleUpdateListenerModeDeviceCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device) {
		// The caller always gets TRANSMISSION_PENDING. Failures on single links or on the routing
		// update are only logged.
		BackendNotificationType notificationType = BackendNotificationType.TRANSMISSION_PENDING;

		// Try to update the links for all receivers of sender devices (sender devices create receiver links)
		// if a receiver is reachable send a create link to update the stored links (replace the stored once)
		for (int channelIndex = 0; channelIndex < device.getChannelList().size(); channelIndex++) {
			IChannel channel = device.getChannel(channelIndex);
			// Only receiver channels with link partners are visited. The link changed is the
			// partner's entry pointing back to this device and channel.
			if (channel != null && channel.getLinkPartners().size() > 0 &&
					channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.RECEIVER) {
				for (LinkPartner linkPartner : channel.getLinkPartners()) {
					if (!linkPartner.isCentralDeviceLink() && !linkPartner.getLinkPartnerID().equals(device.getID())
							&& linkPartner.getState() != LinkState.TO_BE_REMOVED) {
						// The partner is resolved by its address on the device's own access point.
						IDevice linkPartnerDevice = device.getAccessPoint().getDevice(linkPartner.getAddress());
						boolean dirty = false;

						if (linkPartnerDevice != null) {
							IChannel linkPartnerChannel = linkPartnerDevice.getChannel(linkPartner.getChannelIndex());
							LinkPartner linkPartnerLink = linkPartnerChannel.getLinkPartner(device.getID(), channelIndex);

							// ESTABLISHED and BROKEN become TO_BE_ADDED, and TO_BE_CONFIGURED
							// becomes TO_BE_ADDED_AND_CONFIGURED. Other states are kept and not
							// persisted again.
							switch (linkPartnerLink.getState()) {
								case ESTABLISHED:
								case BROKEN:
									linkPartnerLink.setState(LinkState.TO_BE_ADDED);
									dirty = true;
									break;
								case TO_BE_CONFIGURED:
									linkPartnerLink.setState(LinkState.TO_BE_ADDED_AND_CONFIGURED);
									dirty = true;
									break;
								default:
									break;
							}

							if (dirty) {
								linkPartnerDevice.updateLinkConfigPending();

								// inform stored devices and client that the config is pending
								VertxNotificationUtil.createAndSendConfigPending(vertx, linkPartnerDevice);

								PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO(
										PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, linkPartnerDevice.getID(),
										linkPartner.getChannelIndex(), device.getID(), channelIndex);
								sendPersistenceCommandObject(commandDTO.toJson());
							}

							// A reachable partner gets a create link transaction even when its
							// state was not changed, using whatever state the link has now.
							if (linkPartnerDevice.isReachable()) {
								try {
									HmipTransaction transaction = TransactionTaskFactory.createCreateLinkTransaction(accessPoint,
											linkPartnerDevice, linkPartner.getChannelIndex(), device,
											channelIndex, callerID, requestID, linkPartnerLink.getState(), true, false);
									TransactionManagement.queueTransaction(vertx, transaction);
								} catch (InvalidParameterLengthException e) {
									logger.debug("AP {}: Device {}: Could not update link {} after listener mode update {}",
											accessPoint.getID(), device.getID(), linkPartner.toString(), e.getMessage());
								}
							}
						}
					}
				}
			}
		}

		// without a master and without routers the routing has to be updated too
		if (!accessPoint.hasMaster() &&
				(accessPoint.getRouterIds() == null || accessPoint.getRouterIds().length == 0) ) {
			// Routing is updated directly only when the access point has neither a master nor
			// routers. A null router list counts as none.
			try {
				HmipTransaction transaction = TransactionTaskFactory.createUnsolicitedRouteResponseTransaction(accessPoint, device,
						device.getListenerMode().getValue(), "event", null);
				TransactionManagement.queueTransaction(vertx, transaction);
			} catch (InvalidParameterLengthException e) {
				logger.debug("AP {}: Device {}: Could not update routing after listener mode update {}",
						accessPoint.getID(), device.getID(), e.getMessage());
			}
		}

		sendBackendResponseObject(
				createBackendNotificationMessage(accessPoint.getID(), callerID, requestID, notificationType));
	}

	/**
	 * Forces a device restart
	 *
	 * @param callerID    the caller id
	 * @param requestID   the request id
	 * @param accessPoint the access point
	 * @param device      the device
	 */
	public void handleRebootCommand(String callerID, int requestID,
			ShareableHMIPAccessPoint accessPoint, IDevice device) {
		HmipTransaction transaction = TransactionTaskFactory.createRebootTransaction(device, accessPoint,
				callerID, requestID);
		TransactionManagement.queueTransaction(vertx, transaction);
	}

	/**
	 * Sends the OEM container data to the device
	 *
	 * @param callerId         the caller id
	 * @param requestId        the request id
	 * @param accessPoint      the access point instance
	 * @param device           the device instance to send data
	 * @param oemContainerData the data to send
	 */
	public void handleOemContainerSendCommand(String callerId, int requestId,
			ShareableHMIPAccessPoint accessPoint, IDevice device, byte[] oemContainerData) {
		OemContainerDescription oemContainerDescription = device.getDeviceDescription()
				.getOemContainerDescription();
		// Devices without OEM container support get INVALID_DEVICE_TYPE, and nothing is sent.
		if (oemContainerDescription.isSupported()) {
			byte oemId = device.getDeviceDescription().getOemContainerDescription().getOemContainerId();
			HmipTransaction transaction = TransactionTaskFactory.createOemContainerTransaction(device, accessPoint,
					callerId, requestId, oemId, oemContainerData);
			TransactionManagement.queueTransaction(vertx, transaction);
		} else {
			DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(),
					callerId, requestId, BackendNotificationType.INVALID_DEVICE_TYPE);
			sendBackendResponseObject(notification.toJson());
		}
	}

	/**
	 * Sends a service frame to a device included in service mode
	 *
	 * @param callerId         the caller id
	 * @param requestId        the request id
	 * @param accessPoint      the access point instance
	 * @param device           the device instance to send data
	 * @param serviceType      the service frame type
	 * @param serviceFrameData the service frame data to send
	 */
	public void handleExecuteServiceFrameStep(String callerId, int requestId,
			ShareableHMIPAccessPoint accessPoint, IDevice device, ServiceType serviceType,
			byte[] serviceFrameData) {
		// Service frames go only to devices included in service mode. All others get RESPONSE_NAK.
		if (isServiceModeIncluded(accessPoint, device, serviceType)) {
			HmipTransaction transaction = TransactionTaskFactory.createServiceFrameTransaction(device, accessPoint,
					callerId, requestId, serviceType, serviceFrameData);
			TransactionManagement.queueTransaction(vertx, transaction);
		} else {
			DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(),
					callerId, requestId, BackendNotificationType.RESPONSE_NAK);
			sendBackendResponseObject(notification.toJson());
		}
	}

	/**
	 * Ask for the current routing information of the given device.
	 *
	 * @param callerId    the caller id
	 * @param requestId   the request id
	 * @param accessPoint the access point
	 * @param device      the device to send the request
	 */
	public void handleGetRoutingInformation(String callerId, int requestId, ShareableHMIPAccessPoint accessPoint, IDevice device) {
		HmipTransaction transaction = TransactionTaskFactory.createGetRoutingInformationTransaction(device, accessPoint,
				callerId, requestId);
		TransactionManagement.queueTransaction(vertx, transaction);
	}

	/**
	 * Retrigger an inclusion request for the given device
	 *
	 * @param callerId    calling client id
	 * @param requestId   client request id
	 * @param accessPoint the access point to create a broadcast inclusion request
	 * @param device      the device providing the sgtin and the listener mode
	 */
	public void handleRetriggerInclusionRequest(String callerId, int requestId, ShareableHMIPAccessPoint accessPoint, IDevice device) {
		ListenerMode sendMode = device.getListenerMode();
		// The device id is used as the SGTIN for the inclusion request.
		String sgtin = device.getID();
		HmipTransaction transaction = TransactionTaskFactory.createAccessPointRetriggerInclusionRequestTransaction(accessPoint,
				callerId, requestId, sgtin, sendMode);
		TransactionManagement.queueTransaction(vertx, transaction);
	}

	/**
	 * Retrigger an inclusion request for the given sgtin
	 *
	 * @param callerId    calling client id
	 * @param requestId   client request id
	 * @param accessPoint the access point to create a broadcast inclusion request
	 * @param sgtin       the serial / sgtin to send
	 * @param sendMode    the send mode
	 */
	public void handleRetriggerInclusionRequest(String callerId, int requestId, ShareableHMIPAccessPoint accessPoint, String sgtin, ListenerMode sendMode) {
		HmipTransaction transaction = TransactionTaskFactory.createAccessPointRetriggerInclusionRequestTransaction(accessPoint,
				callerId, requestId, sgtin, sendMode);
		TransactionManagement.queueTransaction(vertx, transaction);
	}

	/**
	 * Check if the device, for this specific service (service type) is included in service mode.
	 *
	 * @param accessPoint the assigned access point
	 * @param device      the device to check
	 * @param serviceType the service type
	 * @return true for inclusion state with key mode VIA_DEVICE_MASTER_KEY_SERVICE_MODE or false for another
	 * state
	 */
	private boolean isServiceModeIncluded(ShareableHMIPAccessPoint accessPoint, IDevice device, ServiceType serviceType) {
		// An IDevice that is not an HMIPDevice is never service included. serviceType only appears
		// in the log output.
		if (device instanceof HMIPDevice &&
				InclusionKeyMode.VIA_DEVICE_MASTER_KEY_SERVICE_MODE.equals(((HMIPDevice) device).getInclusionMetaData().getKeyMode())) {
			if (logger.isDebugEnabled()) {
				logger.debug("AP {}: Device {} is service included, allow special command {}", accessPoint.getID(),
						device.getID(), serviceType.name());
			}
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("AP {}: Device {} is not service included, deny special command {}",
					accessPoint.getID(), device.getID(), serviceType.name());
		}
		return false;
	}

}
