package de.eq3.cbcs.server.core.framehandling;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.OemContainerFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeInfoFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeMasterRequestData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ReportConfigurationChangeFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventCode;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventFrame;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.interfacedefinition.outputs.RemoteLiveUpdateStatusEvent;
import de.eq3.cbcs.server.core.internal.InclusionHandling;
import de.eq3.cbcs.server.core.internal.pendingdata.PendingDeviceChannelValuesCommand;
import de.eq3.cbcs.server.core.internal.pendingdata.PendingDeviceCommandsHolder;
import de.eq3.cbcs.server.core.internal.pendingdata.ShareableAccessPointDevicePendingCommands;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.task.protocol.ApplicationTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUOTAUFrameEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.ITransactionSubsystemCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class HMIPApplicationHandler {


    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);



    public static void handleApplicationFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
                                              byte[] rawFrameData, long receivedTimestamp, Vertx vertx, Integer rssi,
                                              NotificationSettings notificationSettings)
            throws InvalidParameterLengthException {
        IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, frame.getHeader().getIpSource());
        if (device == null) {

            if(frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA){
                return;
            }
            String address = ByteArrayUtils.getHexString(frame.getHeader().getIpSource());
            ShareableHMIPAccessPoint accessPointDevice = null;

            if (accessPoint.getAddress().equals(address)) {
                accessPointDevice = accessPoint;
            } 

            if (accessPointDevice == null) {

                if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_SERVICE) {
                    logger.warn("AP {}: Frame {} received from Device with unknown address {}", accessPoint.getID(),
                            frame.getFrameType().name(), address);
                }
                return;
            }

            logger.trace("AP {}: Router: {} Frame {} received from AccessPoint", accessPoint.getID(),
                    accessPointDevice.getID(), frame.getFrameType().name());

            handleAccesspointApplicationFrame(accessPoint, accessPointDevice, frame, rawFrameData,
                    receivedTimestamp,
                    vertx, notificationSettings);
            return;
        }

        ApplicationHeader header = (ApplicationHeader) frame.getHeader();

        // Are we the target of the frame?
        String targetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
        boolean isAnswerToSend = header.isApplicationResponseRequested()
                && targetAddress.equals(accessPoint.getAddress());
        logger.trace("Handling frame with App sequence number: "
                + (header.getApplicationSequencenumber() & 0xFF)
                + " and frame type: " + header.getFrameType() + " ...");
        logger.trace("(isPiggybackACK: " + header.isPiggybackACK() + ", isApplicationResponseRequested: "
                + header.isApplicationResponseRequested() + ")");
        boolean dataPending = device.isAnyTransmissionPending();
        if (device.getInclusionState() != InclusionState.INCLUDED
                && device.getInclusionState() != InclusionState.TO_BE_EXCLUDED) {
            if (header.getMacSecurityControl() != MacSecurityControl.MAC_SECURITY_DISABLED
                    || (header.getFrameType() != ApplicationFrameType.SERVICE)) {
                InclusionHandling.handleDeviceIncluded(accessPoint, device, vertx, "Application frame received");
            }
        }

        // Set the security counter in the device, if performed by a single hop device
        if (header.getIpAddressExtensionControl() == IPAddressExtensionControl.SINGLE_HOP
                && header.getMacSecurityControl() != MacSecurityControl.MAC_SECURITY_DISABLED) {
            device.setSecurityCounter(ByteArrayUtils.readInt(header.getMacSecurityNumber(), 0, 4));
        }

        // Check if part of a timesync when acting as timemaster
        if (frame.getFrameType().equals(HomeMaticIPFrameType.HMIP_APP_TIME_INFO)) {
            TimeInfoFrame timeInfoFrame = (TimeInfoFrame) frame;
            if (timeInfoFrame.getTimeInfoType() == 0x01) {
                // the time info response below replaces the plain answer
                if (timeInfoFrame.getRequestData() != null) {
                    isAnswerToSend = false;
                }
            }
        }

        boolean backendSendsAnswer = shouldBackendSendAnswer(accessPoint, frame, device);
        boolean commandToSend = false;
        if (device.getListenerMode().isNonPermanentListener()) {
            ShareableAccessPointDevicePendingCommands apDevicePendingCommands = ShareableAccessPointDevicePendingCommands.getAccessPointDevicePendingCommands(
                    accessPoint.getID(), vertx);
            PendingDeviceCommandsHolder devicePendingCommands = apDevicePendingCommands.getPendingDeviceCommands(
                    device.getID());
            if (isAnswerToSend) {
                commandToSend = devicePendingCommands.hasPendingCommands();
            }
            else if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_ANSWER
                    || (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_STATUS
                    && ((StatusFrame) frame).isPiggybackAppACK())) {
                devicePendingCommands.checkAndRemoveCommand(
                        ((ApplicationHeader) frame.getHeader()).getApplicationSequencenumber());
            }
        }

        if (isAnswerToSend && !backendSendsAnswer) {
            AnswerFrame responseFrame = HomeMaticIPFrameFactory.createAnswer(
                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                    header.getIpSource(), dataPending || commandToSend,
                    (((ApplicationHeader) frame.getHeader()).getApplicationSequencenumber()),
                    false, AnswerType.ACK);

            ListenerMode listenerModeToSetOnTransmission = ListenerMode.PERMANENT_LISTENER;
            if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
                listenerModeToSetOnTransmission = ListenerMode.PERMANENT_LISTENER_WIRED;
            }

            HmipTransaction appACKTransaction = TransactionTaskFactory
                    .createApplicationResponseTransaction(accessPoint, responseFrame, listenerModeToSetOnTransmission);
            TransactionManagement.queueTransaction(vertx, appACKTransaction);

        }

        if (HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, device.getID(), device.getListenerMode(),
            header, frame, receivedTimestamp)) {
            logger.debug("AP {}: Device {} HM /IP Frame duplicated: {} {}",
                    accessPoint.getID(), device.getID(), header.getApplicationSequencenumber() & 0xFF, frame.getFrameType());
            if (backendSendsAnswer) {
                handleCentralDeviceCommand(vertx, accessPoint, device, frame, true);
            }
            return;
        }





        switch (frame.getFrameType()) {
            case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
            case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
                TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                        new ApplicationTaskResponse(rawFrameData));
                break;
            case HMIP_APP_CONFIGURATION_REPORT_CONFIGURATION_CHANGE:
                ReportConfigurationChangeFrame reportConfigurationChangeFrame = (ReportConfigurationChangeFrame) frame;
                handleReportConfigurationChangeFrame(accessPoint, device, reportConfigurationChangeFrame, vertx);
                break;

            case HMIP_APP_ANSWER:
                TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                        new ApplicationTaskResponse(rawFrameData));
                break;
            case HMIP_APP_STATUS:
                StatusFrame statusFrame = (StatusFrame) frame;
                if (statusFrame.isPiggybackAppACK()) {
                    TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                            new ApplicationTaskResponse(rawFrameData));

                }
                handleStatusFrame(accessPoint, receivedTimestamp, device, statusFrame, vertx, rssi, notificationSettings);
                break;
            case HMIP_APP_DIRECT_EXECUTION_COMMAND:

                if (targetAddress.equals(accessPoint.getAddress())
                        || isCentralLinkTarget(frame, targetAddress, device)) {

                    handleCentralDeviceCommand(vertx, accessPoint, device, frame, false);
                }
                break;


            case HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND:
            case HMIP_APP_CONDITIONAL_SWITCH_COMMAND:
            case HMIP_APP_LEVEL_COMMAND:
                handleStatusFromCommandFrame(accessPoint, frame, receivedTimestamp, vertx, device, rssi, notificationSettings);
                if (targetAddress.equals(accessPoint.getAddress())
                        || isCentralLinkTarget(frame, targetAddress, device)) {
                    handleCentralDeviceCommand(vertx, accessPoint, device, frame, false);
                }
                break;
            case HMIP_APP_OEM_CONTAINER:
                handleOemContainerFrame(accessPoint, receivedTimestamp, device, (OemContainerFrame) frame, vertx);
                break;
            case HMIP_APP_SERVICE:
                ServiceFrame serviceFrame = (ServiceFrame) frame;
                TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                        new ApplicationTaskResponse(rawFrameData), event -> {
                            if (!event.succeeded()) {
                                handleServiceFrame(accessPoint, receivedTimestamp, device, serviceFrame, vertx);
                            }
                        });
                break;


            case HMIP_APP_TIME_INFO:
                TimeInfoFrame timeInfoFrame = (TimeInfoFrame) frame;
                logger.debug("AP {}: Device {} - {} time info {}", accessPoint.getID(), device.getID(),
                        device.getAddress(), timeInfoFrame.getTimeInfoType());
                if (timeInfoFrame.getTimeInfoType() == 0x01) {
                    if (timeInfoFrame.getRequestData() != null) { // master function
                        TimeMasterRequestData requestData = timeInfoFrame.getRequestData();
                        GregorianCalendar calendar = requestData.getCurrentLocalTime();
                        TimeInfoFrame responseTimeInfoFrame = HomeMaticIPFrameFactory.createCurrentTimeFrame(
                                ByteArrayUtils.getBytes(accessPoint.getAddress()), header.getIpSource(), dataPending,
                                (((ApplicationHeader) timeInfoFrame.getHeader()).getApplicationSequencenumber()), calendar,
                                requestData.isDaylightSavingTime());
                        HmipTransaction appACKTransaction = TransactionTaskFactory
                                .createApplicationResponseTransaction(accessPoint, responseTimeInfoFrame,
                                        device.getListenerMode());
                        TransactionManagement.queueTransaction(vertx, appACKTransaction);
                    } else {
                        logger.debug("No TimeZone information is given in the request");
                    }
                }
                break;

            case HMIP_APP_OTAU_UPDATE_STATUS:
                TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                        new ApplicationTaskResponse(rawFrameData), new Handler<AsyncResult<Message<Void>>>() {
                            @Override
                            public void handle(AsyncResult<Message<Void>> event) {
                                if (!event.succeeded()) {
                                    OTAUOTAUFrameEventDTO response =
                                            new OTAUOTAUFrameEventDTO(
                                                    accessPoint.getID(), device.getID(),
                                                    "event", -1,
                                                    rawFrameData);

                                    vertx.eventBus()
                                            .publish("firmware.update.notification", response.toJson());
                                }
                            }
                        });
                break;

            case HMIP_APP_OTAU_REPORT_AVAILABLE_VERSION:
                OTAUFrame otauFrame = (OTAUFrame) frame;
                handleReportAvailableVersionFrame(accessPoint, receivedTimestamp, (HMIPDevice) device, otauFrame, vertx);
                break;

            case HMIP_APP_REMOTE_LIVE_UPDATE_STATUS_EVENT:
                RemoteLiveUpdateStatusEventFrame statusEventFrame = (RemoteLiveUpdateStatusEventFrame) frame;
                logger.debug("AP {}: received remote live update status event {} from {} ", accessPoint.getID(),
                        statusEventFrame.getStatusEventCode(), device.getID());
                String sourceAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpSource());
                RemoteLiveUpdateStatusEvent statusEvent = null;
                if (statusEventFrame.getStatusEventCode() == RemoteLiveUpdateStatusEventCode.UPDATE_ABORT) {
                    String deviceUnderUpdateSgtin = ByteArrayUtils.getHexString(statusEventFrame.getDeviceUnderUpdateSgtin());
                    FirmwareVersion bootloaderVersion = new FirmwareVersion(
                            ByteArrayUtils.readLong(statusEventFrame.getBootloaderVersion(), 0,
                                    statusEventFrame.getBootloaderVersion().length));
                    statusEvent = new RemoteLiveUpdateStatusEvent(accessPoint.getID(), device.getID(),
                            sourceAddress, statusEventFrame.getStatusEventCode(), deviceUnderUpdateSgtin,
                            bootloaderVersion.getVersionAsMajorMinorPatch());
                } else {
                    statusEvent = new RemoteLiveUpdateStatusEvent(accessPoint.getID(), device.getID(),
                            sourceAddress, statusEventFrame.getStatusEventCode());
                }

                vertx.eventBus().publish("/rfd/device/liveupdate/statusevent", JsonObject.mapFrom(statusEvent));
                break;
            default:
                // NOP
                break;
        }

        if ((frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_STATUS)
                && (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND)
                && (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONDITIONAL_SWITCH_COMMAND)
                && (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND)) {

            device.setLastCyclicInfoTelegramTimestamp(receivedTimestamp);
            int channelIndex = 0;

            IChannel channel = device.getChannel(channelIndex);
            if (channel != null) {

                HashMap<String, Object> changesStatusValues = new HashMap<>();

                StateParameter unreachParameter = channel.getStateParameter("UNREACH");
                if(unreachParameter != null) {
                    IParameterValue unreachOld = channel.getParameterValue("UNREACH");
                    channel.setParameterValue("UNREACH", receivedTimestamp, false);
                    if(notificationSettings.isNotifyUnchangedStatusEnabled() ||
                            unreachOld == null || !unreachOld.getValue().equals(false)) {
                        changesStatusValues.put("UNREACH", false);
                    }
                }

                StateParameter rssiParameter = channel.getStateParameter("RSSI_DEVICE");
                if(rssiParameter != null) {
                    IParameterValue rssiValue = channel.getParameterValue("RSSI_DEVICE");
                    channel.setParameterValue("RSSI_DEVICE", receivedTimestamp, rssi);
                    if(notificationSettings.isNotifyUnchangedStatusEnabled() ||
                            rssiValue == null || !rssiValue.getValue().equals(rssi)) {
                        changesStatusValues.put("RSSI_DEVICE", rssi);
                    }
                }

                StateParameter configPendingParameter =
                        channel.getStateParameter("CONFIG_PENDING");
                if(configPendingParameter != null) {
                    boolean isConfigPending = device.isAnyConfigurationTransmissionPending();
                    IParameterValue configPendingValue = channel.getParameterValue(
                            "CONFIG_PENDING");
                    channel.setParameterValue("CONFIG_PENDING", receivedTimestamp,
                            isConfigPending);
                    if(notificationSettings.isNotifyUnchangedStatusEnabled() ||
                            configPendingValue == null || !configPendingValue.getValue().equals(isConfigPending)) {
                        changesStatusValues.put("CONFIG_PENDING",
                                isConfigPending);
                    }
                }

                addBurstLimitWarningIfNeeded(receivedTimestamp, device, vertx, notificationSettings, null,
                        changesStatusValues, channelIndex, channel);


                if(changesStatusValues.size() > 0 &&
                        notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
                    DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
                            accessPoint.getID(), device.getID(), channelIndex, "event",  -1,
                            BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
                    vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                }

                if(changesStatusValues.size() > 0 &&
                        notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
                    DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
                            accessPoint.getID(), device.getID(), channelIndex, "event",  -1,
                            BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
                    vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                }

            }
        }

        if (dataPending
                && (header.isApplicationResponseRequested() || device.isReachable())
                && frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_ANSWER
                && frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA
                && frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST) {
            ITransactionSubsystemCommandDTO pendingCommand = new TransactionSubsystemBaseCommandDTO(accessPoint.getID(),
                    device.getID(), TransactionSubsystemCommandType.PENDING_DATA_COMMAND_START);
            TransactionManagement.sendVertxMessageIfTransactionsNotConstrained(vertx, accessPoint.getID(), device.getID(),
                    "transaction.subsystem", pendingCommand.toJson());
        }

        if (commandToSend) {
            ShareableAccessPointDevicePendingCommands apDevicePendingCommands = ShareableAccessPointDevicePendingCommands.getAccessPointDevicePendingCommands(
                    accessPoint.getID(), vertx);
            PendingDeviceCommandsHolder devicePendingCommands = apDevicePendingCommands.getPendingDeviceCommands(
                    device.getID());

            for (PendingDeviceChannelValuesCommand command : devicePendingCommands.getPendingDeviceChannelValuesCommands()) {
                if (command.isRetryAllowed()) {
                    vertx.eventBus().request("backend.command.hmip", command.toJson());
                }
            }
        }
    }
}
