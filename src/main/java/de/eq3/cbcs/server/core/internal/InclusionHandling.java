package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.InclusionData;
import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.BackboneInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.DeviceInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionAcceptFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.IInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionRequestFrame;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.KeyServerWorker;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.TransactionState;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The pairing of devices (steps as the log messages count them):
 * <ol>
 * <li>a joining device sends an inclusion request; it is taken while the access point is in inclusion mode (for
 * {@link InclusionMode#MODE_LIST} only if the device is on the white list) and its device type is known;</li>
 * <li>the device gets its address and enters the device map (not yet included);</li>
 * <li>with a local key handed in with the inclusion command (white list) the adapter adds the device as link partner
 * and sends the inclusion accept encrypted with that key; else the adapter is asked for the inclusion data
 * ({@link GetInclusionDataCommand}), the network key encrypted under the access point key, which the key server
 * worker (with {@code KeyServer.Mode=LOCAL} from the device's key in {@link DeviceKeyMapUtil}'s key file) encrypts
 * for the device; its answer goes out in the inclusion accept;</li>
 * <li>when the local key accept is delivered, when the device confirms the accept, or when the device's first secured
 * frame arrives, the device is included: persisted and notified with DEVICE_INCLUDED (DEVICE_REINCLUDED for a device
 * that was included before); an accept that the device did not confirm rejects the inclusion.</li>
 * </ol>
 */
public final class InclusionHandling {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(InclusionHandling.class);

	/**
	 * Passed as the caller to every transaction this class creates.
	 */
	private static final String CALLER_ID = "inclusion";

	/** The devices whose inclusion accept with the key server's data waits for their confirmation. */
	private static final String PENDING_CONFIRMATIONS = "inclusion.hmip.pending.confirmations";

	private InclusionHandling() {
	}

	/**
	 * Devices of the post productive key exchange send their inclusion request without a one time key (its bytes are
	 * all zero).
	 */
	public static boolean isPostProductiveKeyExchangeVersion(IInclusionRequestFrame inclusionRequest) {
		byte[] otk = inclusionRequest.getJoiningDeviceOTK();
		// A missing OTK counts like an all-zero one.
		if (otk == null) {
			return true;
		}
		// Any non-zero byte means an OTK is present; an empty array counts as post productive.
		for (byte b : otk) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Step 1: a device asks to join.
	 */
	public static void handleInclusionRequest(ShareableHMIPAccessPoint accessPoint, AbstractInclusionRequestFrame request,
			Vertx vertx) {
		String sgtin = ByteArrayUtils.getHexString(request.getSGTIN());
		LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		ShareableHMIPDevice device = deviceMap.get(sgtin);
		// a device of this access point that joins again (as after a firmware update) needs no inclusion mode
		boolean rejoining = device != null && device.getAccessPoint().getID().equals(accessPoint.getID());
		// The mode checks run before the ownership check, so with inclusion off or the device not
		// on the list, a device of another access point is ignored without a rejection notice.
		if (accessPoint.getInclusionMode() == InclusionMode.MODE_OFF && !rejoining) {
			logger.debug("AP {}: Inclusion {}: Step 1 request ignored, inclusion mode is off", accessPoint.getID(), sgtin);
			return;
		}
		if (accessPoint.getInclusionMode() == InclusionMode.MODE_LIST && !rejoining && !accessPoint.inclusionWhiteListContains(sgtin)) {
			logger.debug("AP {}: Inclusion {}: Step 1 request ignored, device is not on the white list", accessPoint.getID(), sgtin);
			return;
		}

		// A device owned by another access point is rejected with a notice, never taken over.
		if (device != null && !device.getAccessPoint().getID().equals(accessPoint.getID())) {
			logger.debug("AP {}: Inclusion {}: Step 1 request ignored, device belongs to access point {}", accessPoint.getID(),
					sgtin, device.getAccessPoint().getID());
			rejectInclusion(accessPoint, sgtin, vertx);
			return;
		}

		if (device == null) {
			// the frame's MAC source is the router that forwarded the request (the device itself if not routed)
			device = createDevice(accessPoint, request, sgtin, request.getHeader().getSource(), vertx);
			// null means the device type is unknown for this firmware version.
			if (device == null) {
				rejectInclusion(accessPoint, sgtin, vertx);
				return;
			}
			// Both maps get the device; the reject paths remove it from both again while it was
			// never included.
			accessPoint.addDevice(device);
			deviceMap.put(sgtin, device);
		} else {
			// a known device joins again: it is included anew (and notified as reincluded) with the firmware it runs now
			device.setInclusionState(InclusionState.UNKNOWN);
			device.setFirmwareVersion(request.getManufacturerFirmwareVersion());
		}
		// The address is kept as a hex string and turned back into bytes for the frames.
		byte[] newAddress = ByteArrayUtils.getBytes(device.getAddress());
		logger.debug("AP {}: Inclusion {}: Step 2 device gets address {}", accessPoint.getID(), sgtin, device.getAddress());

		// A 16-byte local key from the white list wins over any other key mode.
		byte[] localKey = getLocalKey(accessPoint, sgtin, vertx);
		HmipTransaction transaction;
		if (localKey != null) {
			logger.debug("AP {}: Inclusion {}: Step 3 inclusion accept with local key", accessPoint.getID(), sgtin);
			transaction = TransactionTaskFactory.createLocalKeyInclusionAcceptTransaction(accessPoint, request, newAddress,
					localKey, device.getSecurityCounter(), device, CALLER_ID);
		} else {
			logger.debug("AP {}: Inclusion {}: Step 3 request inclusion data", accessPoint.getID(), sgtin);
			InclusionMetadata metadata = accessPoint.getInclusionDataFromWhiteList(sgtin);
			// Without a white-list entry or key mode, the device master key is used.
			InclusionKeyMode keyMode = metadata != null && metadata.getKeyMode() != null ? metadata.getKeyMode()
					: InclusionKeyMode.VIA_DEVICE_MASTER_KEY;
			transaction = TransactionTaskFactory.createGetInclusionDataTransaction(accessPoint, request, newAddress,
					device.getSecurityCounter(), keyMode, null, device, CALLER_ID);
		}
		TransactionManagement.queueTransaction(vertx, transaction);
	}

	/**
	 * Step 3.1: the adapter answered the inclusion data request with the network key encrypted under the access point
	 * key; the key server worker ("keyserver.out.hmip") encrypts it for the joining device.
	 */
	public static void handleGetInclusionDataResponse(ShareableHMIPAccessPoint accessPoint, GetInclusionDataCommand command,
			HMIPTRXCommAdapterResponse response, Vertx vertx) {
		AbstractInclusionRequestFrame request = command.getInclusionRequest();
		String sgtin = ByteArrayUtils.getHexString(request.getSGTIN());
		// instanceof is false for null, so a missing response also rejects.
		if (!(response.getResponsedata() instanceof InclusionData)) {
			logger.warn("AP {}: Inclusion {}: Step 3.1 the adapter returned no inclusion data", accessPoint.getID(), sgtin);
			rejectPendingInclusion(accessPoint, sgtin, vertx);
			return;
		}
		InclusionData data = (InclusionData) response.getResponsedata();
		byte[] source = request.getHeader().getSource();
		// Equal MAC and IP sources mean the request was not routed, so no router address is passed
		// on.
		byte[] routerAddress = Arrays.equals(source, request.getHeader().getIpSource()) ? null : source;
		InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(accessPoint.getID(), request.getSGTIN(),
				request.getNonce(), getJoiningDeviceMic(request), data.getApEncMic(), data.getApEncNwk(), data.getOtkEncMic(),
				data.getOtkAP(), data.getNonceAP(), getKeyExchangeVersion(request), request.getManufacturerFirmwareVersion(),
				request.getHeader().getIpSource(), command.getNewDeviceAddress(), command.getSequenceNumber(),
				request.getOperationMode(), routerAddress);
		logger.debug("AP {}: Inclusion {}: Step 3.1 key server request ({})", accessPoint.getID(), sgtin,
				ServiceProperties.get("KeyServer.Mode", "KEYSERVER"));
		vertx.eventBus().request(EventBusObjectIdentifier.QUEUE_KEYSERVER_REQUEST_HMIP, requestDTO.toJson());
	}

	/**
	 * Step 3.3: the key server's answer ("keyserver.in.hmip"): the inclusion accept with the network key encrypted for
	 * the device is sent; the device confirms it once it could decrypt it. A NAK rejects the inclusion.
	 */
	public static void handleKeyServerResponse(InclusionKeyServerResponseDTO response, Vertx vertx) {
		InclusionKeyServerRequestDTO request = response.getInclusionRequest();
		String sgtin = ByteArrayUtils.getHexString(request.getJoiningDeviceSgtin());
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(request.getAccessPointId());
		ShareableHMIPDevice device = deviceMap.get(sgtin);
		if (accessPoint == null || device == null) {
			// also the answer to a router's request (no joining device), which no inclusion waits for
			logger.debug("AP {}: Inclusion {}: Step 3.3 key server answer (accepted: {}), but no joining device", request.getAccessPointId(),
					sgtin, response.isAccepted());
			return;
		}
		if (!response.isAccepted()) {
			logger.warn("AP {}: Inclusion {}: Step 3.3 the key server rejected the inclusion", accessPoint.getID(), sgtin);
			rejectPendingInclusion(accessPoint, sgtin, vertx);
			return;
		}
		// 3 + 4 + 16 + 4 + 4 + 8 + 4 = 43 bytes, in the order of the puts below. A longer part
		// throws BufferOverflowException, which the catch below does not handle.
		ByteBuffer acceptData = ByteBuffer.allocate(3 + 4 + 16 + 4 + 4 + 8 + 4);
		acceptData.put(request.getJoiningDeviceNewAddress()).putInt(request.getJoiningDeviceSequenceNumber());
		acceptData.put(response.getEncryptedNetworkKey()).put(response.getNetworkKeyMic()).put(response.getKeyServerNonce());
		acceptData.put(request.getOtk()).put(request.getOtkMic());
		byte[] apAddress = ByteArrayUtils.getBytes(accessPoint.getAddress());
		// Only the extended productive procedure uses InclusionAcceptFrame; every other version
		// gets DeviceInclusionAcceptFrame.
		AbstractInclusionAcceptFrame accept = request.getKeyExchangeVersion() == KeyServerWorker.EXTENDED_PRODUCTIVE_PROCEDURE
				? new InclusionAcceptFrame(apAddress, request.getJoiningDeviceAddress())
				: new DeviceInclusionAcceptFrame(apAddress, request.getJoiningDeviceAddress());
		accept.setAcceptData(ByteArrayUtils.getUsedData(acceptData));
		try {
			HmipTransaction transaction = TransactionTaskFactory.createInclusionAcceptTransaction(accessPoint,
					request.getJoiningDeviceNewAddress(), request.getJoiningDeviceOperationMode(), accept, device, CALLER_ID,
					request.getJoiningDeviceRouterAddress(), true);
			logger.debug("AP {}: Inclusion {}: Step 4 inclusion accept with the key server's data", accessPoint.getID(), sgtin);
			// Marked before queueing: if the transaction finished before the mark existed,
			// handleSendInclusionAcceptFinished would include the device without its confirmation.
			vertx.sharedData().getLocalMap(PENDING_CONFIRMATIONS).put(sgtin, Boolean.TRUE);
			TransactionManagement.queueTransaction(vertx, transaction);
		} catch (InvalidParameterLengthException e) {
			logger.warn("AP {}: Inclusion {}: Step 4 the inclusion accept could not be built: {}", accessPoint.getID(), sgtin, e.getMessage());
			rejectPendingInclusion(accessPoint, sgtin, vertx);
		}
	}

	/**
	 * The inclusion data transaction ended.
	 */
	public static void handleGetInclusionDataFinished(String accessPointId, String deviceId, Vertx vertx) {
		logger.debug("AP {}: Inclusion {}: Step 3.2 inclusion data request finished", accessPointId, deviceId);
		// Only an aborted request is handled here; otherwise the inclusion goes on with the
		// adapter's response.
		rejectAbortedInclusion(accessPointId, deviceId, vertx);
	}

	/**
	 * Step 4: the inclusion accept reached the device.
	 */
	public static void handleSendInclusionAcceptFinished(String accessPointId, String deviceId, Vertx vertx) {
		LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		// A null deviceId counts as unknown and is never looked up.
		IDevice device = deviceId == null ? null : deviceMap.get(deviceId);
		if (accessPoint == null || device == null) {
			logger.debug("AP {}: Inclusion {}: Step 4 accept sent, but device or access point unknown", accessPointId, deviceId);
			return;
		}
		// The abort check comes first, so an aborted inclusion is rejected even when its accept
		// was sent.
		if (rejectAbortedInclusion(accessPointId, deviceId, vertx)) {
			return;
		}
		// an accept with the key server's data is done when the device confirmed it
		if (vertx.sharedData().getLocalMap(PENDING_CONFIRMATIONS).remove(deviceId) != null) {
			// If the device's confirmation did not mark it INCLUDED by the time the accept
			// finished, the inclusion is rejected.
			if (device.getInclusionState() != InclusionState.INCLUDED) {
				logger.warn("AP {}: Inclusion {}: Step 4 the device did not confirm the inclusion accept", accessPointId, deviceId);
				rejectPendingInclusion(accessPoint, deviceId, vertx);
			}
			return;
		}
		// No pending mark means a local key accept, which counts as included once it is delivered.
		handleDeviceIncluded(accessPoint, device, vertx, "Inclusion accept sent");
	}

	/**
	 * The transaction skips its further steps while aborting: the device was not included.
	 *
	 * @return whether the inclusion was aborted (and is rejected)
	 */
	private static boolean rejectAbortedInclusion(String accessPointId, String deviceId, Vertx vertx) {
		ShareableHMIPAccessPoint accessPoint = vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap(
				"devicemanagement.hmip.accesspoints").get(accessPointId);
		LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		IDevice device = deviceId == null ? null : deviceMap.get(deviceId);
		if (accessPoint == null || device == null || !isInclusionAborted(accessPointId, deviceId, vertx)) {
			return false;
		}
		logger.debug("AP {}: Inclusion {}: inclusion aborted", accessPointId, deviceId);
		// Only devices never included before leave the maps; a known device that rejoined stays.
		if (device.getFirstInclusionTimestamp() == 0) {
			deviceMap.remove(deviceId);
			accessPoint.getDeviceMap().remove(device.getAddress());
		}
		// Cleared so that a later accept finish does not treat the device as pending.
		vertx.sharedData().getLocalMap(PENDING_CONFIRMATIONS).remove(deviceId);
		rejectInclusion(accessPoint, deviceId, vertx);
		return true;
	}

	/**
	 * @return whether the inclusion transaction of the device is aborting
	 */
	private static boolean isInclusionAborted(String accessPointId, String deviceId, Vertx vertx) {
		LocalMap<Integer, Transaction> transactions = vertx.sharedData().getLocalMap("transaction.management.transaction.map");
		// Scans every transaction and matches the device by its single affected device id.
		for (Transaction transaction : transactions.values()) {
			if (transaction.getState() == TransactionState.Aborting && transaction instanceof HmipTransaction
					&& accessPointId.equals(((HmipTransaction) transaction).getAccessPointId())
					&& deviceId.equals(((HmipTransaction) transaction).getSingleAffectedDevice())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Step 5: the device is included; it is saved and notified.
	 */
	public static void handleDeviceIncluded(ShareableHMIPAccessPoint accessPoint, IDevice device, Vertx vertx, String reason) {
		// The confirmation, the first secured frame and the accept finish can each call this; only
		// the first call persists and notifies.
		if (device.getInclusionState() == InclusionState.INCLUDED) {
			return;
		}
		logger.debug("AP {}: Inclusion {}: Step 5 device included ({})", accessPoint.getID(), device.getID(), reason);
		// Read before the timestamp is set below; read afterwards, every inclusion would count as
		// a reinclusion.
		boolean reincluded = device.getFirstInclusionTimestamp() != 0;
		device.setInclusionState(InclusionState.INCLUDED);
		if (!reincluded) {
			device.setFirstInclusionTimestamp(System.currentTimeMillis());
		}
		// the white-list entry tells how the device was included (e.g. in service mode)
		InclusionMetadata metadata = accessPoint.removeFromInclusionWhiteList(device.getID());
		((HMIPDevice) device).setInclusionMetaData(metadata != null ? metadata : new InclusionMetadata(device.getID()));

		// A new device is added and a known one is saved, matching the notification type below.
		PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
				reincluded ? PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE : PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE,
				device.getID());
		vertx.eventBus().request("persistence.hmip", commandDTO.toJson());

		ArrayList<DeviceDTO> deviceDTOs = new ArrayList<>();
		deviceDTOs.add(createDeviceDTO((HMIPDevice) device));
		AccessPointDevicesNotificationDTO notification = new AccessPointDevicesNotificationDTO(accessPoint.getID(), "event", -1,
				reincluded ? BackendNotificationType.DEVICE_REINCLUDED : BackendNotificationType.DEVICE_INCLUDED, deviceDTOs);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * Creates the joining device with its new address, if its device type is known.
	 */
	private static ShareableHMIPDevice createDevice(ShareableHMIPAccessPoint accessPoint, AbstractInclusionRequestFrame request,
			String sgtin, byte[] routerAddress, Vertx vertx) {
		int manufacturerCode = request.getManufacturerCode();
		int manufacturerDeviceType = request.getManufacturerDeviceType();
		int firmwareVersion = request.getManufacturerFirmwareVersion();
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		ShareableDeviceTypeList deviceTypes = deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, manufacturerDeviceType));
		// The device type is chosen by firmware version; an unknown version yields null as well.
		DeviceType deviceType = deviceTypes == null ? null : deviceTypes.getDeviceTypeByVersion(firmwareVersion);
		if (deviceType == null) {
			logger.warn("AP {}: Inclusion {}: Step 1 rejected, no device description for manufacturer code {} device type {} version {}",
					accessPoint.getID(), sgtin, manufacturerCode, manufacturerDeviceType, firmwareVersion);
			return null;
		}
		byte[] address = DeviceAddressingUtil.determineNewDeviceAddress(accessPoint, sgtin, request.getHeader().getIpSource(),
				routerAddress, manufacturerDeviceType, manufacturerCode);
		ShareableHMIPDevice device = new ShareableHMIPDevice(sgtin, (HMIPDeviceDescription) deviceType.getDeviceDescription(),
				ByteArrayUtils.getHexString(address), firmwareVersion, 0, (byte) 0, request.getListenerMode(), deviceType);
		device.setInclusionState(InclusionState.UNKNOWN);
		// not included before: the first inclusion time is set when the inclusion is done
		device.setFirstInclusionTimestamp(0);
		return device;
	}

	/**
	 * @return the local key handed in for the device with the inclusion command (white list), null if there is none
	 */
	private static byte[] getLocalKey(ShareableHMIPAccessPoint accessPoint, String sgtin, Vertx vertx) {
		InclusionMetadata metadata = accessPoint.getInclusionDataFromWhiteList(sgtin);
		// A key of any length other than 16 falls back to the inclusion data path.
		if (metadata != null && metadata.getKeyMode() == InclusionKeyMode.VIA_DEVICE_LOCAL_KEY && metadata.getInclusionKey() != null
				&& metadata.getInclusionKey().length == 16) {
			return metadata.getInclusionKey();
		}
		return null;
	}

	/**
	 * The key exchange version of the key server worker for the request.
	 */
	private static int getKeyExchangeVersion(AbstractInclusionRequestFrame request) {
		// The all-zero OTK test comes first, so a post productive backbone request still gets
		// POST_PRODUCTIVE_PROCEDURE.
		if (isPostProductiveKeyExchangeVersion(request)) {
			return KeyServerWorker.POST_PRODUCTIVE_PROCEDURE;
		} else if (request instanceof BackboneInclusionRequestFrame) {
			return KeyServerWorker.EXTENDED_PRODUCTIVE_PROCEDURE_BACKBONE;
		} else if (request instanceof InclusionRequestFrame) {
			return KeyServerWorker.EXTENDED_PRODUCTIVE_PROCEDURE;
		}
		// Reached by frame types not matched above, such as DeviceInclusionRequestFrame.
		return KeyServerWorker.PRODUCTIVE_PROCEDURE;
	}

	/**
	 * @return the MIC of the request under the device's master key
	 */
	private static byte[] getJoiningDeviceMic(AbstractInclusionRequestFrame request) {
		if (request instanceof DeviceInclusionRequestFrame) {
			return ((DeviceInclusionRequestFrame) request).getMicJD();
		} else if (request instanceof InclusionRequestFrame) {
			return ((InclusionRequestFrame) request).getMicMasterKeyJD();
		} else if (request instanceof BackboneInclusionRequestFrame) {
			return ((BackboneInclusionRequestFrame) request).getMicMasterKeyJD();
		}
		// Other frame types give null, which goes into the key server request as it is.
		return null;
	}

	/**
	 * A device that is not included yet leaves the maps, and its inclusion is rejected.
	 */
	private static void rejectPendingInclusion(ShareableHMIPAccessPoint accessPoint, String sgtin, Vertx vertx) {
		LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		ShareableHMIPDevice device = deviceMap.get(sgtin);
		// A device that is INCLUDED, or was included before, stays in the maps; only the notice
		// goes out.
		if (device != null && device.getInclusionState() != InclusionState.INCLUDED && device.getFirstInclusionTimestamp() == 0) {
			deviceMap.remove(sgtin);
			accessPoint.getDeviceMap().remove(device.getAddress());
		}
		rejectInclusion(accessPoint, sgtin, vertx);
	}

	/**
	 * Only notifies; the device maps are left as they are.
	 */
	private static void rejectInclusion(ShareableHMIPAccessPoint accessPoint, String sgtin, Vertx vertx) {
		DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), sgtin, "event", -1,
				BackendNotificationType.DEVICE_INCLUSION_REJECTED);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	private static DeviceDTO createDeviceDTO(HMIPDevice device) {
		DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(device.getDeviceType().getLabel(), device.getDeviceType().getId(),
				device.getDeviceType().getManufacturerCode(), device.getDeviceType().isUpdatable(),
				device.getDeviceDescription().getType());
		HMIPDeviceDescription description = device.getDeviceDescription();
		DeviceDescDTO deviceDescDTO = new DeviceDescDTO(description.getId(), description.getType(), description.getDescription(),
				description.getVersion());
		return new DeviceDTO(device.getID(), deviceTypeDTO, deviceDescDTO, device.getFirmwareVersion(),
				device.getAvailableFirmwareVersion(), device.getInclusionState().name(), device.getUpdateState().name(),
				device.getLiveUpdateState().name(), device.getLiveServerUpdateState().name());
	}
}
