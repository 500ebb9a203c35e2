package de.eq3.cbcs.server.core.framehandling;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.StateParameterStatus;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.protocol.hmip.application.OemContainerFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ReportConfigurationChangeFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.interfacedefinition.outputs.AccessPointReportAvailableVersionEvent;
import de.eq3.cbcs.server.core.otau.util.VersionChecker;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicStartCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicStartLinkCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class HMIPApplicationHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

	private final static Map<String, Byte> deviceKeystrokeMap = new HashMap<String, Byte>();
	private final static Map<String, Long> deviceTimerMap = new HashMap<String, Long>();
	private final static Map<String, Byte> deviceStopEventMap = new HashMap<String, Byte>();

	private static void sendLongPressStartEvent(final Vertx vertx, final String deviceChannelKey, final Byte currentKeyStroke, final CentralDeviceCommandNotificationDTO centralLinkMessage) {
		deviceKeystrokeMap.put(deviceChannelKey, currentKeyStroke);
		centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.LONG_PRESS_START);
		vertx.eventBus().publish("central.device.command.subsystems", centralLinkMessage.toJson());
		restartLongpressTimeoutTimer(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage);
	}

	private static void sendLongPressStopEvent(final Vertx vertx, final String deviceChannelKey, final Byte currentKeyStroke, final CentralDeviceCommandNotificationDTO centralLinkMessage) {
		centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.LONG_PRESS_STOP);
		vertx.eventBus().publish("central.device.command.subsystems", centralLinkMessage.toJson());
		deviceStopEventMap.put(deviceChannelKey, currentKeyStroke);
		Long timerId = deviceTimerMap.get(deviceChannelKey);
		if (timerId != null) {
			vertx.cancelTimer(timerId);
		}
		deviceTimerMap.remove(deviceChannelKey);
	}

	private static void restartLongpressTimeoutTimer(final Vertx vertx, final String deviceChannelKey, final Byte currentKeyStroke, final CentralDeviceCommandNotificationDTO centralLinkMessage) {
		Long timerId = deviceTimerMap.get(deviceChannelKey);
		if (timerId != null) {
			vertx.cancelTimer(timerId);
		}
		timerId = vertx.setTimer(550L, event -> sendLongPressStopEvent(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage));
		deviceTimerMap.put(deviceChannelKey, timerId);
	}

	private static void handleServiceFrame(final ShareableHMIPAccessPoint accessPoint, final long timestamp, final IDevice device, final ServiceFrame serviceFrame, final Vertx vertx) {
		final HashMap<String, Object> reportValues;
		String callerId = "event";
		int requestID = -1;

		switch (serviceFrame.getServiceType()) {
		case REPORT_DEVICE_INFO:
		case REPORT_STATISTICS:
			reportValues = extractServiceFrameData(serviceFrame, device, accessPoint.getID());
			DeviceValuesNotificationDTO notification = new DeviceValuesNotificationDTO(accessPoint.getID(), device.getID(), callerId, requestID, BackendNotificationType.RESPONSE_SERVICE_DATA, reportValues);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			break;
		case EMC_DATA:
			DeviceRawApplicationFrameNotificationDTO emcNotificationDTO = new DeviceRawApplicationFrameNotificationDTO(accessPoint.getID(), device.getID(), BackendNotificationType.EMC_DATA_EVENT);
			emcNotificationDTO.setApplicationFramePayloadRaw(serviceFrame.getServiceData());
			vertx.eventBus().publish("backend.notification.hmip", emcNotificationDTO.toJson());
			break;
		case REPORT_TESTSTATUS:
			DeviceRawApplicationFrameNotificationDTO testStateNotificationDTO = new DeviceRawApplicationFrameNotificationDTO(accessPoint.getID(), device.getID(), callerId, requestID, BackendNotificationType.REPORT_DEVICE_TEST_STATE);
			testStateNotificationDTO.setApplicationFramePayloadRaw(serviceFrame.getServiceData());
			vertx.eventBus().publish("backend.notification.hmip", testStateNotificationDTO.toJson());
			break;
		case REPORT_TEST_RESULT:
			DeviceRawApplicationFrameNotificationDTO testResultNotificationDTO = new DeviceRawApplicationFrameNotificationDTO(accessPoint.getID(), device.getID(), callerId, requestID, BackendNotificationType.REPORT_DEVICE_TEST_RESULT);
			testResultNotificationDTO.setApplicationFramePayloadRaw(serviceFrame.getServiceData());
			vertx.eventBus().publish("backend.notification.hmip", testResultNotificationDTO.toJson());
			break;
		default:
			break;
		}
	}

	public static HashMap<String, Object> extractServiceFrameData(final ServiceFrame serviceFrame, final IDevice device, final String accessPointId) {
		final byte[] serviceData = serviceFrame.getServiceData();
		final HashMap<String, Object> reportValues = new HashMap<>();
		final ConfigurationDescription serviceDesription = device.getDeviceDescription().getServiceDescription();
		for (ConfigurationParameter parameter : serviceDesription.getParameters()) {
			if (parameter.getListNumber() != serviceFrame.getServiceType().getValue()) {
				/* the parameter does not hit the corresponding report */
				continue;
			}
			final ITypeConverter converter = parameter.getTypeConverter();
			int numberOfBytes = parameter.getLengthByte();
			if ((parameter.getLengthBit() != 0) || (parameter.getIndexBit() != 0)) {
				/* a bit part needs one more byte */
				numberOfBytes++;
			}
			if (((parameter.getLengthBit() + parameter.getIndexBit()) > 8)) {
				/* the bits spill over into the next byte */
				numberOfBytes++;
			}
			try {
				byte[] parameterData = ByteArrayUtils.readBytes(serviceData, parameter.getIndexByte(), numberOfBytes);
				parameterData = parameter.shiftPhysicalToLogical(parameterData);
				final Object value = converter.convertPhysicalToLogical(parameterData);
				reportValues.put(parameter.getName(), value);
			} catch (InvalidParameterLengthException | ConversionException ex) {
				logger.debug("AP {}: Device {}: Service Parmeter {} could not be parsed: {}", accessPointId, device.getID(), parameter.getName(), ex.getMessage());
			}
		}
		return reportValues;
	}

	private static void handleReportAvailableVersionFrame(final ShareableHMIPAccessPoint accessPoint, final long timestamp, final HMIPDevice device, final OTAUFrame otauFrame, final Vertx vertx) {

		final int availableVersion = otauFrame.getFirmwareVersionMajor() << 16 | otauFrame.getFirmwareVersionMinor() << 8 | otauFrame.getFirmwareVersionPatch();
		int oldAvailableVersion = device.getAvailableFirmwareVersion();
		HMIPDeviceFirmwareUpdateState oldUpdateState = device.getUpdateState();
		HMIPDeviceFirmwareLiveUpdateState oldLiveUpdateState = device.getLiveUpdateState();
		HMIPDeviceFirmwareLiveUpdateState oldLiveServerUpdateState = device.getLiveServerUpdateState();

		boolean dirty = VersionChecker.checkAndUpdateLiveServerUpdateState(device, availableVersion);
		if (dirty) {
			vertx.eventBus().publish("backend.notification.hmip", new DeviceUpdateStateNotificationDTO(device.getAccessPoint().getID(), device.getID(), "event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, device.getUpdateState().name(), device.getLiveUpdateState().name(), device.getLiveServerUpdateState().name()).toJson());
			logger.debug("SYSTEM: Device {} - update state changed. Old states: Background {} Live {} Server {} Version {}", device.getID(), oldUpdateState, oldLiveUpdateState, oldLiveServerUpdateState, oldAvailableVersion);
			logger.debug("SYSTEM: Device {} - update state changed. New states: Background {} Live {} Server {} Version {}", device.getID(), device.getUpdateState(), device.getLiveUpdateState(), device.getLiveServerUpdateState(), device.getAvailableFirmwareVersion());
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
			vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
		}

		if (device.getDeviceType().isLiveServerUpdateable()) {

			AccessPointReportAvailableVersionEvent event = new AccessPointReportAvailableVersionEvent(accessPoint.getID(), device.getID(), oldAvailableVersion, availableVersion, oldLiveServerUpdateState, device.getLiveServerUpdateState());
			vertx.eventBus().publish("/rfd/access.point/report/version/event", JsonObject.mapFrom(event));
		}
	}

	private static void handleOemContainerFrame(final ShareableHMIPAccessPoint accessPoint, final long timestamp, final IDevice device, final OemContainerFrame oemContainerFrame, final Vertx vertx) {
		DeviceRawApplicationFrameNotificationDTO notificationDTO = new DeviceRawApplicationFrameNotificationDTO(accessPoint.getID(), device.getID(), BackendNotificationType.OEM_CONTAINER_EVENT);
		notificationDTO.setApplicationFramePayloadRaw(oemContainerFrame.getOemData());
		vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
	}

	private static void handleReportConfigurationChangeFrame(final ShareableHMIPAccessPoint accessPoint, final IDevice device, final ReportConfigurationChangeFrame reportConfigurationChangeFrame, final Vertx vertx) throws InvalidParameterLengthException {
		final int requestId = new SecureRandom().nextInt();
		final int channelIndex = reportConfigurationChangeFrame.getChannelNumber();
		final byte[] linkPartnerAddressRaw = reportConfigurationChangeFrame.getLinkPartnerAddress().getAddress();
		final int parameterListNumber = reportConfigurationChangeFrame.getParameterListNumber();
		if (ByteArrayUtils.readInt(linkPartnerAddressRaw, 0, linkPartnerAddressRaw.length) == 0) {
			TransactionSubsystemDynamicStartCommandDTO commandDTO = new TransactionSubsystemDynamicStartCommandDTO(accessPoint.getID(), device.getID(), TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_CONFIG, "SERVER_CORE", requestId, channelIndex, parameterListNumber);
			vertx.eventBus().request("transaction.subsystem", commandDTO.toJson());
		} else {
			final String linkPartnerAdress = ByteArrayUtils.getHexString(linkPartnerAddressRaw);
			final byte linkPartnerChannelIndex = reportConfigurationChangeFrame.getLinkPartnerChannelNumber();
			TransactionSubsystemDynamicStartLinkCommandDTO commandDTO = new TransactionSubsystemDynamicStartLinkCommandDTO(accessPoint.getID(), device.getID(), TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG, "SERVER_CORE", requestId, channelIndex, linkPartnerAdress, linkPartnerChannelIndex, parameterListNumber);
			vertx.eventBus().request("transaction.subsystem", commandDTO.toJson());
		}

	}

	/**
	 * Checks whether the STATE parameter of the channel offers an UNKNOWN enum value.
	 *
	 * @param channel the channel to check, may be null
	 * @return true if the STATE enum contains UNKNOWN
	 */
	private static boolean hasStateUnknown(final IChannel channel) {
		if (channel == null) {
			return false;
		}
		StateParameter stateParameter = channel.getStateParameter("STATE");
		if (stateParameter == null) {
			return false;
		}
		ITypeConverter typeConverter = stateParameter.getTypeConverter();
		if (typeConverter instanceof StringEnumToInteger) {
			StringEnumToInteger stringEnumToIntegerConverter = (StringEnumToInteger) typeConverter;
			String[] enumValues = stringEnumToIntegerConverter.getEnumString();
			if (enumValues != null) {
				for (String enumValue : enumValues) {
					if (StateParameterStatus.UNKNOWN.name().equals(enumValue)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
