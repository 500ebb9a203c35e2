/*
 * Turns application frames that an access point received into device state, radio answers and
 * event-bus messages. handleApplicationFrame finds the sending device, queues an ACK or NAK
 * transaction when one is due, drops duplicates, and then routes each frame type. Transaction
 * replies go to TransactionManagement, status and command frames are decoded into channel state
 * parameters, and OTAU, live-update and service reports are published. handleStatusFrame walks the
 * status entries channel by channel and calls tryConvertParameter or tryNotifyParameter. These
 * fill a per-channel change map, sent as one atomic notification per channel, and a transaction
 * DTO sent once at the end, both on "backend.notification.hmip". Long-press tracking keeps static
 * maps keyed by device ID plus channel index, and a 550 ms Vert.x timer ends each press.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.StateParameterStatus;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ConditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.LevelCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.OemContainerFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeInfoFrame;
import de.eq3.cbcs.protocol.hmip.application.TimeMasterRequestData;
import de.eq3.cbcs.protocol.hmip.application.UnconditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.configuration.ReportConfigurationChangeFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventCode;
import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventFrame;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.SGTIN;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRegistrationRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusRequest;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDDisplayUpdateStatusUnregistrationRequest;
import de.eq3.cbcs.server.core.interfacedefinition.outputs.AccessPointReportAvailableVersionEvent;
import de.eq3.cbcs.server.core.interfacedefinition.outputs.RemoteLiveUpdateStatusEvent;
import de.eq3.cbcs.server.core.internal.InclusionHandling;
import de.eq3.cbcs.server.core.internal.ShareableBurstWarnHistory;
import de.eq3.cbcs.server.core.internal.StatemanagementUtil;
import de.eq3.cbcs.server.core.internal.pendingdata.PendingDeviceChannelValuesCommand;
import de.eq3.cbcs.server.core.internal.pendingdata.PendingDeviceCommandsHolder;
import de.eq3.cbcs.server.core.internal.pendingdata.ShareableAccessPointDevicePendingCommands;
import de.eq3.cbcs.server.core.otau.util.VersionChecker;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.task.protocol.ApplicationTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUOTAUFrameEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.ITransactionSubsystemCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicStartCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicStartLinkCommandDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so the only state that survives from one frame to the next is held in
 * the static maps. The long-press maps are keyed by the device ID string with the channel index
 * appended, and the status-request map is keyed by device ID alone. The long-press maps are plain
 * HashMaps written from event-bus handlers and timer callbacks. The status-request map is a
 * ConcurrentHashMap.
 */
public class HMIPApplicationHandler {


    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

    /**
     * Map device address to the evaluated keystroke (e.g. short / long press)
     * during the process of sending a short / long stop event or a page toggle event.
     */
    private static final Map<String, Byte> deviceKeystrokeMap = new HashMap<String, Byte>();

    /**
     * Map device address to timer value, used in case of expected long press. This timer is used to determine, if a press of
     * a switch button was long or short.
     *
     * It is only used for evaluation of long press duration.
     */
    private static final Map<String, Long> deviceTimerMap = new HashMap<String, Long>();

    /**
     * Map device address to event stop indicator or event page toggle indicator. The event stop
     * or event page toggle value have to be send to the server during the process of sending a short / long stop event or a
     * page toggle event.
     */
    private static final Map<String, Byte> deviceStopEventMap = new HashMap<>();

    /**
     * Points of time in milliseconds sent between start of key press and key release message.
     */
    private static final long LONGPRESS_TIMEOUT = 550L;

    // Derived Type Values
    private static final int UNSIGNED_16BIT_OVERFLOW = 0xFFFE;
    private static final int UNSIGNED_16BIT_UNKNOWN = 0xFFFF;
    private static final int UNSIGNED_8BIT_UNKNWOWN = 0xFF;

    // Status Request Flooding mitigation
    private static final long MINIMAL_STATUS_REQUEST_INTERVAL = 10000L;

    /**
     * Map used to store points in time of last status requests for each device. This map is used for simple status request flooding
     * mitigation.
     */
    private static final Map<String, Long> deviceStatusRequestTimestampMap = new ConcurrentHashMap<String, Long>();

    private static final String CALLER_ID = "SERVER_CORE";

    // Frames with Payload Error
    // ----------------------------------------------------------------------------------------------------

    public static void handleApplicationFrameWithInvalidPayload(ShareableHMIPAccessPoint accessPoint,
            ApplicationHeader applicationHeader, long timeStamp, Vertx vertx) {
        // Only frames from a known device get a NAK. A corrupt payload from an unregistered
        // address is ignored without logging, and nothing else in the frame is looked at.
        IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, applicationHeader.getIpSource());

        if (device != null) {
            // The destination is compared as a hex string against the access point's address, so
            // both sides must use the same hex formatting for the NAK to be sent.
            String targetAddress = ByteArrayUtils.getHexString(applicationHeader.getIpDestination());
            boolean isAnswerToSend = applicationHeader.isApplicationResponseRequested()
                    && targetAddress.equals(accessPoint.getAddress());
            // Read before any answer is queued. It sets the pending flag in the NAK, which tells
            // the device that more data is waiting so it should stay awake.
            boolean dataPending = device.isAnyTransmissionPending();

            if (isAnswerToSend) {

                // Create NAK frame
                AnswerFrame responseFrame = HomeMaticIPFrameFactory.createAnswer(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()), applicationHeader.getIpSource(), dataPending,
                        applicationHeader.getApplicationSequencenumber(), false, AnswerType.NAK);

                // Wired permanent listeners keep their wired mode. Every other mode, including
                // sleeping battery devices, is sent this single response as a PERMANENT_LISTENER,
                // because the device is waiting for the answer right after it transmitted.
                ListenerMode nextListenerMode = ListenerMode.PERMANENT_LISTENER;
                if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
                    nextListenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                }

                // The NAK echoes the received application sequence number, so the device can match
                // it to the frame it sent. The last boolean passed to createAnswer is false, as in
                // the ACK path.
                HmipTransaction appNAKTransaction = TransactionTaskFactory.createApplicationResponseTransaction(
                         accessPoint,
                        responseFrame, nextListenerMode);

                // Queued rather than sent directly, so the NAK competes with other transactions
                // for the access point under TransactionManagement's ordering rules.
                TransactionManagement.queueTransaction(vertx, appNAKTransaction);
            }
        }
    }








    public static void handleApplicationFrame(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame,
                                              byte[] rawFrameData, long receivedTimestamp, Vertx vertx, Integer rssi,
                                              NotificationSettings notificationSettings)
            throws InvalidParameterLengthException {
        // Resolves the sender through the access point's address table. A null result means the
        // address belongs to no included device, but it may still be the access point's own
        // address, which is handled separately below.
        IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, frame.getHeader().getIpSource());
        if (device == null) {

            // OTAU update data from an unknown address is dropped before the address is even
            // formatted, so firmware broadcast traffic does not flood the log.
            if(frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_OTAU_UPDATE_DATA){
                return;
            }
            String address = ByteArrayUtils.getHexString(frame.getHeader().getIpSource());
            ShareableHMIPAccessPoint accessPointDevice = null;

            // The access point can send application frames about itself, for example its own
            // status. Only the receiving access point's address is checked here, so frames from
            // any other unknown address fall through to the warning.
            if (accessPoint.getAddress().equals(address)) {
                accessPointDevice = accessPoint;
            } 

            if (accessPointDevice == null) {

                // Service frames from unknown addresses are dropped without a warning. Every other
                // frame type from an unknown sender is logged at warn level and ignored.
                if (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_SERVICE) {
                    logger.warn("AP {}: Frame {} received from Device with unknown address {}", accessPoint.getID(),
                            frame.getFrameType().name(), address);
                }
                return;
            }

            logger.trace("AP {}: Router: {} Frame {} received from AccessPoint", accessPoint.getID(),
                    accessPointDevice.getID(), frame.getFrameType().name());

            // Frames from the access point itself take a separate, reduced path. No answer is
            // sent, no pending-command bookkeeping is done, and no reachability values are
            // refreshed.
            handleAccesspointApplicationFrame(accessPoint, accessPointDevice, frame, rawFrameData,
                    receivedTimestamp,
                    vertx, notificationSettings);
            return;
        }

        // From here on the sender is a known device, and the header is used as an
        // ApplicationHeader for its sequence number and response flags.
        ApplicationHeader header = (ApplicationHeader) frame.getHeader();

        // Are we the target of the frame?
        String targetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
        // An answer is owed only when the device asked for one and the frame is addressed to this
        // access point. Frames to group or central-link addresses never get a plain ACK from here.
        boolean isAnswerToSend = header.isApplicationResponseRequested()
                && targetAddress.equals(accessPoint.getAddress());
        // The sequence number is masked with 0xFF so it is logged as 0 to 255 instead of a
        // negative byte.
        logger.trace("Handling frame with App sequence number: "
                + (header.getApplicationSequencenumber() & 0xFF)
                + " and frame type: " + header.getFrameType() + " ...");
        logger.trace("(isPiggybackACK: " + header.isPiggybackACK() + ", isApplicationResponseRequested: "
                + header.isApplicationResponseRequested() + ")");
        // Captured once and reused for the ACK flag, the time-info reply and the pending-data kick
        // at the end. Later changes to the device's queues during this call do not affect these
        // decisions.
        boolean dataPending = device.isAnyTransmissionPending();
        // A device that is neither INCLUDED nor TO_BE_EXCLUDED is switched to included when it
        // sends a secured frame or any non-service frame. Only an unsecured SERVICE frame leaves
        // the inclusion state untouched.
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
            // Only single-hop secured frames carry a security number that belongs to the device
            // itself. The first four bytes are read as an int and stored as the device's security
            // counter.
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

        // When the backend answers zone-activation commands itself, no ACK is queued here.
        // Duplicates of such frames are still forwarded so the backend can answer the
        // retransmission.
        boolean backendSendsAnswer = shouldBackendSendAnswer(accessPoint, frame, device);
        boolean commandToSend = false;
        // Devices that are not permanent listeners can only receive while they are awake after
        // sending, so their queued channel commands are tracked per access point in shared data.
        if (device.getListenerMode().isNonPermanentListener()) {
            ShareableAccessPointDevicePendingCommands apDevicePendingCommands = ShareableAccessPointDevicePendingCommands.getAccessPointDevicePendingCommands(
                    accessPoint.getID(), vertx);
            PendingDeviceCommandsHolder devicePendingCommands = apDevicePendingCommands.getPendingDeviceCommands(
                    device.getID());
            // If this frame wants an answer, the answer announces pending commands. Those commands
            // are re-sent at the very end of this method once the ACK has been queued.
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

        // The pending flag is set if either the device's transmission queue or the stored command
        // list has work, so the device stays awake for the follow-up transactions.
        if (isAnswerToSend && !backendSendsAnswer) {
            AnswerFrame responseFrame = HomeMaticIPFrameFactory.createAnswer(
                    ByteArrayUtils.getBytes(accessPoint.getAddress()),
                    header.getIpSource(), dataPending || commandToSend,
                    (((ApplicationHeader) frame.getHeader()).getApplicationSequencenumber()),
                    false, AnswerType.ACK);

            // The same listener-mode rule as for the NAK: wired permanent listeners stay wired,
            // and everything else is reached as a permanent listener for this one reply.
            ListenerMode listenerModeToSetOnTransmission = ListenerMode.PERMANENT_LISTENER;
            if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
                listenerModeToSetOnTransmission = ListenerMode.PERMANENT_LISTENER_WIRED;
            }

            HmipTransaction appACKTransaction = TransactionTaskFactory
                    .createApplicationResponseTransaction(accessPoint, responseFrame, listenerModeToSetOnTransmission);
            // The ACK is queued before the duplicate check on purpose. A device that repeats a
            // frame because it missed the first ACK is acknowledged again, although the repeated
            // payload is not processed a second time.
            TransactionManagement.queueTransaction(vertx, appACKTransaction);

        }

        // The check uses the device ID, listener mode, header and receive time. Any frame judged a
        // duplicate ends processing here, so none of the state updates, reachability refresh or
        // pending-data kick below run for it.
        if (HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, device.getID(), device.getListenerMode(),
            header, frame, receivedTimestamp)) {
            logger.debug("AP {}: Device {} HM /IP Frame duplicated: {} {}",
                    accessPoint.getID(), device.getID(), header.getApplicationSequencenumber() & 0xFF, frame.getFrameType());
            // For backend-answered zone commands, the duplicate is still published, to the
            // separate duplicate address, so the backend can answer the repeat it would otherwise
            // never see.
            if (backendSendsAnswer) {
                handleCentralDeviceCommand(vertx, accessPoint, device, frame, true);
            }
            return;
        }





        // Each frame type is routed to its handler. Types not listed are ignored here but still
        // refresh reachability in the block after the switch.
        switch (frame.getFrameType()) {
            // Configuration read results belong to a running configuration transaction. The raw
            // bytes are handed to TransactionManagement, which matches them to the waiting task.
            case HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA:
            case HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST:
                TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                        new ApplicationTaskResponse(rawFrameData));
                break;
            case HMIP_APP_CONFIGURATION_REPORT_CONFIGURATION_CHANGE:
                // A device reports that its configuration changed on its own, and that report
                // starts a new read transaction in handleReportConfigurationChangeFrame.
                ReportConfigurationChangeFrame reportConfigurationChangeFrame = (ReportConfigurationChangeFrame) frame;
                handleReportConfigurationChangeFrame(accessPoint, device, reportConfigurationChangeFrame, vertx);
                break;

            // A plain ANSWER always completes a running transaction step. It carries no state of
            // its own to decode.
            case HMIP_APP_ANSWER:
                TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                        new ApplicationTaskResponse(rawFrameData));
                break;
            // A status frame can also acknowledge a pending command. The raw frame goes to
            // TransactionManagement first, and the status payload is decoded in both cases.
            case HMIP_APP_STATUS:
                StatusFrame statusFrame = (StatusFrame) frame;
                if (statusFrame.isPiggybackAppACK()) {
                    TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
                            new ApplicationTaskResponse(rawFrameData));

                }
                // The RSSI measured by the access point is passed through and ends up in the
                // RSSI_DEVICE parameter of channel 0.
                handleStatusFrame(accessPoint, receivedTimestamp, device, statusFrame, vertx, rssi, notificationSettings);
                break;
            case HMIP_APP_DIRECT_EXECUTION_COMMAND:

                // Direct execution commands are only forwarded when the access point is the target
                // or the channel has a central-device link partner. Commands between two devices
                // are not published.
                if (targetAddress.equals(accessPoint.getAddress())
                        || isCentralLinkTarget(frame, targetAddress, device)) {

                    handleCentralDeviceCommand(vertx, accessPoint, device, frame, false);
                }
                break;


            case HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND:
            case HMIP_APP_CONDITIONAL_SWITCH_COMMAND:
            case HMIP_APP_LEVEL_COMMAND:
                // Switch and level commands carry battery status bits, so channel 0's health
                // values are refreshed for every such frame. They are forwarded as central
                // commands only when aimed at the access point or a central link.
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
                // A service frame is offered to TransactionManagement first. Only if no running
                // task accepts it, which makes the reply fail, is it treated as an unsolicited
                // report and decoded.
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
                // Only type 0x01 frames are handled. With request data, the access point acts as
                // time master and replies, and without it the frame is just logged.
                if (timeInfoFrame.getTimeInfoType() == 0x01) {
                    if (timeInfoFrame.getRequestData() != null) { // master function
                        TimeMasterRequestData requestData = timeInfoFrame.getRequestData();
                        GregorianCalendar calendar = requestData.getCurrentLocalTime();
                        // The reply uses the local time and daylight-saving flag from the request
                        // data, echoes the request's application sequence number, and sets the
                        // pending flag from dataPending.
                        TimeInfoFrame responseTimeInfoFrame = HomeMaticIPFrameFactory.createCurrentTimeFrame(
                                ByteArrayUtils.getBytes(accessPoint.getAddress()), header.getIpSource(), dataPending,
                                (((ApplicationHeader) timeInfoFrame.getHeader()).getApplicationSequencenumber()), calendar,
                                requestData.isDaylightSavingTime());
                        // Unlike the ACK and NAK, this reply is sent with the device's own
                        // listener mode. It is not forced to a permanent-listener mode.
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
                // OTAU status frames are first offered to a running firmware-update transaction.
                // If none takes them, they are published unchanged on
                // "firmware.update.notification" with request ID -1 as an event.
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
                // The available-version report needs HMIPDevice accessors, such as the available
                // firmware version and the update states, so the device is cast to that class.
                handleReportAvailableVersionFrame(accessPoint, receivedTimestamp, (HMIPDevice) device, otauFrame, vertx);
                break;

            case HMIP_APP_REMOTE_LIVE_UPDATE_STATUS_EVENT:
                RemoteLiveUpdateStatusEventFrame statusEventFrame = (RemoteLiveUpdateStatusEventFrame) frame;
                logger.debug("AP {}: received remote live update status event {} from {} ", accessPoint.getID(),
                        statusEventFrame.getStatusEventCode(), device.getID());
                String sourceAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpSource());
                RemoteLiveUpdateStatusEvent statusEvent = null;
                // Only an UPDATE_ABORT event carries the SGTIN of the device being updated and a
                // bootloader version. Every other event code is published with just the source and
                // the code.
                if (statusEventFrame.getStatusEventCode() == RemoteLiveUpdateStatusEventCode.UPDATE_ABORT) {
                    String deviceUnderUpdateSgtin = ByteArrayUtils.getHexString(statusEventFrame.getDeviceUnderUpdateSgtin());
                    // The bootloader version bytes are read as one long over their full length and
                    // then formatted as major.minor.patch for the event.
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

                // JsonObject.mapFrom serializes the event object's bean properties, so the event
                // class controls which fields are sent on "/rfd/device/liveupdate/statusevent".
                vertx.eventBus().publish("/rfd/device/liveupdate/statusevent", JsonObject.mapFrom(statusEvent));
                break;
            default:
                // NOP
                break;
        }

        // Status and command frames refresh these health values themselves in handleStatusFrame
        // and handleStatusFromCommandFrame. Every other frame type that got this far proves the
        // device is reachable, so channel 0 is refreshed here instead.
        if ((frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_STATUS)
                && (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND)
                && (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONDITIONAL_SWITCH_COMMAND)
                && (frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND)) {

            // Sets the last-seen time that cyclic-info checks use, even when channel 0 is missing.
            device.setLastCyclicInfoTelegramTimestamp(receivedTimestamp);
            int channelIndex = 0;

            IChannel channel = device.getChannel(channelIndex);
            if (channel != null) {

                HashMap<String, Object> changesStatusValues = new HashMap<>();

                // Each value is stored whenever the channel defines it. It is only added to the
                // change map when it differs from the stored value, or when unchanged values must
                // be reported as well.
                StateParameter unreachParameter = channel.getStateParameter("UNREACH");
                if(unreachParameter != null) {
                    IParameterValue unreachOld = channel.getParameterValue("UNREACH");
                    // A frame just arrived, so UNREACH is always false here. A stored true value
                    // is therefore reported as a change back to reachable.
                    channel.setParameterValue("UNREACH", receivedTimestamp, false);
                    if(notificationSettings.isNotifyUnchangedStatusEnabled() ||
                            unreachOld == null || !unreachOld.getValue().equals(false)) {
                        changesStatusValues.put("UNREACH", false);
                    }
                }

                StateParameter rssiParameter = channel.getStateParameter("RSSI_DEVICE");
                if(rssiParameter != null) {
                    IParameterValue rssiValue = channel.getParameterValue("RSSI_DEVICE");
                    // The RSSI comes from the receiving access point. A frame received with a
                    // different strength than last time counts as a change.
                    channel.setParameterValue("RSSI_DEVICE", receivedTimestamp, rssi);
                    if(notificationSettings.isNotifyUnchangedStatusEnabled() ||
                            rssiValue == null || !rssiValue.getValue().equals(rssi)) {
                        changesStatusValues.put("RSSI_DEVICE", rssi);
                    }
                }

                StateParameter configPendingParameter =
                        channel.getStateParameter("CONFIG_PENDING");
                if(configPendingParameter != null) {
                    // Derived from the device's configuration queue, not from the frame. It
                    // becomes false after the last configuration transmission has completed.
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

                // A null DTO is passed, so any BURST_LIMIT_WARNING change lands in
                // changesStatusValues. The map then feeds both notification styles below.
                addBurstLimitWarningIfNeeded(receivedTimestamp, device, vertx, notificationSettings, null,
                        changesStatusValues, channelIndex, channel);


                // The same change map is sent as a per-channel atomic notification and, when
                // enabled, as a transaction notification. Either, both or neither may go out
                // depending on the settings.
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

        // A device with queued data is told to start it. This happens only if the device is
        // listening now, meaning it requested an answer or is reachable. ANSWER and
        // configuration-response frames are excluded because they already belong to a running
        // transaction.
        if (dataPending
                && (header.isApplicationResponseRequested() || device.isReachable())
                && frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_ANSWER
                && frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA
                && frame.getFrameType() != HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST) {
            ITransactionSubsystemCommandDTO pendingCommand = new TransactionSubsystemBaseCommandDTO(accessPoint.getID(),
                    device.getID(), TransactionSubsystemCommandType.PENDING_DATA_COMMAND_START);
            // The start command is only sent if TransactionManagement does not currently restrict
            // transactions for this access point and device pair, so the kick can be skipped.
            TransactionManagement.sendVertxMessageIfTransactionsNotConstrained(vertx, accessPoint.getID(), device.getID(),
                    "transaction.subsystem", pendingCommand.toJson());
        }

        // Stored channel-value commands for sleeping devices are re-sent as backend commands while
        // the device is awake. Commands that do not allow a retry stay queued but are not resent.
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




    /**
     * Is called to handle HM /IP application frames sent by an access point itself.
     *
     * @param accessPoint                the AP itself from which the frame was received ("master" AP)
     * @param tmpAccessPoint             the AP from which the frame was received, this could be also the master AP
     * @param frame                      the frame that has been received
     */
    private static void handleAccesspointApplicationFrame(
            final ShareableHMIPAccessPoint accessPoint,
            ShareableHMIPAccessPoint tmpAccessPoint,
            final IHomeMaticIPFrame frame,
            final byte[] rawFrameData,
            long timestamp,
            final Vertx vertx,
            final NotificationSettings notificationSettings) throws InvalidParameterLengthException {

        // Duplicates are checked per access point ID and always as a permanent listener, because
        // an access point never sleeps between frames.
        final ApplicationHeader header = (ApplicationHeader) frame.getHeader();

        if (HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, tmpAccessPoint.getID(), ListenerMode.PERMANENT_LISTENER, header, frame, timestamp)) {
            logger.debug("AP {}: Device {} HM /IP Frame duplicated: {} {}", accessPoint.getID(), tmpAccessPoint.getID(), header.getApplicationSequencenumber() & 0xFF, frame.getFrameType());
            return;
        }

        // get the type of the device that has sent the message from its sgtin
        final SGTIN sgtin = new SGTIN(ByteArrayUtils.getBytes(tmpAccessPoint.getID()));
        // The device type key is built from manufacturer code 1 and the SGTIN's item reference
        // plus 0xff. The description must be registered under exactly that key in the shared type
        // map.
        final int manufacturerCode = 1;
        final int manufacturerDeviceType = sgtin.getItemReference() + 0xff;
        // The map is shared across verticles through Vert.x local shared data under the name
        // "devicemanagement.hmip.devicetypes". Without a matching entry, the access point's frame
        // is dropped with a trace message.
        final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
        final ShareableDeviceTypeList deviceTypes = deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, manufacturerDeviceType));

        if (deviceTypes == null) {
            logger.trace("AP {}: No device description found for manufacturer code: {} device type {} sgtin {}", accessPoint.getID(), manufacturerCode, manufacturerDeviceType, tmpAccessPoint.getID());
            return;
        }

        // The type entry for the fixed version 0x00010000 is used, whatever firmware the access
        // point actually runs.
        final DeviceType deviceType = deviceTypes.getDeviceTypeByVersion(0x00010000);

        if (deviceType == null) {
            logger.trace("AP {}: No device description found for manufacturer code: {} device type {} sgtin {}", accessPoint.getID(), manufacturerCode, manufacturerDeviceType, tmpAccessPoint.getID());
            return;
        }
        // A device object is built anew from the description for each frame. It gives the status
        // and service handlers the channel layout and state parameters of the access point's type,
        // using the access point's ID and address.
        final ShareableHMIPDevice device = new ShareableHMIPDevice(tmpAccessPoint.getID(), (HMIPDeviceDescription) deviceType.getDeviceDescription(), tmpAccessPoint.getAddress(), deviceType);

        // Only status and service frames from the access point are decoded. Anything else is
        // logged at debug level and dropped, without a reachability refresh.
        switch (frame.getFrameType()) {
            case HMIP_APP_STATUS:
                final StatusFrame statusFrame = (StatusFrame) frame;
                if (statusFrame.isPiggybackAppACK()) {
                    // The piggybacked ACK still completes a running transaction before the status
                    // payload is decoded.
                    TransactionManagement.processTaskResponse(vertx, accessPoint.getID(), new ApplicationTaskResponse(rawFrameData));
                }
                // There is no device-side RSSI for the access point's own frames, so -1 is stored
                // in RSSI_DEVICE.
                Integer rssiDevice = -1;
                handleStatusFrame(accessPoint, timestamp, device, statusFrame, vertx, rssiDevice, notificationSettings);

                break;
            case HMIP_APP_SERVICE:
                final ServiceFrame serviceFrame = (ServiceFrame) frame;
                // Unlike service frames from devices, this one is decoded directly and not offered
                // to TransactionManagement first.
                handleServiceFrame(accessPoint, timestamp, device, serviceFrame, vertx);

                break;
            default:
                logger.debug("AP {}: Access Point Device {} Could not handle HM /IP frame: {}", accessPoint.getID(), tmpAccessPoint.getID(), frame.getFrameType());
                break;
        }
    }

    /**
     * Returns true if backend answers are enabled and this is an unconditional switch command from a key or
     * input channel (or a code input device) addressed to the access point or to a central link.
     */
    private static boolean shouldBackendSendAnswer(final ShareableHMIPAccessPoint accessPoint, final IHomeMaticIPFrame frame, final IDevice device) {
        // Controlled by the "Zone.Activation.Answer.From.Backend" service property, which defaults
        // to false, and applied to unconditional switch commands only. Conditional switch and
        // level commands always get the plain ACK.
        if (ServiceProperties.getBool("Zone.Activation.Answer.From.Backend", false) && frame.getFrameType().equals(HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND)) {
            final UnconditionalSwitchCommandFrame unconditionalSwitchCommandFrame = (UnconditionalSwitchCommandFrame) frame;
            // The channel is taken from the channel number in the command frame, and the target
            // address is compared the same way as in handleApplicationFrame.
            final IChannel channel = device.getChannel(unconditionalSwitchCommandFrame.getChannelNumber());
            final String targetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());

            // Both conditions must hold. The frame must be aimed at the access point or a central
            // link, and the channel must be a key or multi-mode input channel, or the device must
            // be one of the code input types.
            if ((targetAddress.equals(accessPoint.getAddress()) || isCentralLinkTarget(frame, targetAddress, device)) && (isKeyOrInputChannel(channel) || isCodeInputDevice(device)))
                return true;
        }

        return false;
    }

    private static boolean isKeyOrInputChannel(IChannel channel) {
        // Only KEY_TRANSCEIVER and MULTI_MODE_INPUT_TRANSMITTER channel types qualify. The
        // channel's description chain is followed, so the channel must not be null.
        return channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.KEY_TRANSCEIVER || channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.MULTI_MODE_INPUT_TRANSMITTER;
    }

    private static boolean isCodeInputDevice(IDevice device) {
        // Matches on the numeric device type ID. Only the two listed IDs count.
        return device.getDeviceType().getId() == 441 || device.getDeviceType().getId() == 430;
    }

    private static boolean isCentralLinkTarget(IHomeMaticIPFrame frame, String targetAddress, IDevice device) {
        // Only destination addresses whose hex form starts with "F" or "E" are checked for central
        // links. A frame sent straight to another device's address never counts.
        if (targetAddress.startsWith("F") || targetAddress.startsWith("E")) {
            int channelIndex = 0;
            // Direct execution frames carry their own channel number type. All other callers pass
            // switch or level command frames, which are read as UnconditionalSwitchCommandFrame.
            if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND)
                channelIndex = ((DirectExecutionCommandFrame) frame).getChannelNumber();
            else
                channelIndex = ((UnconditionalSwitchCommandFrame) frame).getChannelNumber();

            final IChannel channel = device.getChannel(channelIndex);
            if (channel != null) {
                // A single link partner flagged as a central-device link is enough. If the channel
                // is missing, the result is false.
                for (LinkPartner partner : channel.getLinkPartners())
                    if (partner.isCentralDeviceLink()) return true;
            }
        }

        return false;
    }


	
	/**
	 * Handles a regular STATUS frame.
	 */
	private static void handleStatusFrame(ShareableHMIPAccessPoint accessPoint,
			long timestamp,IDevice device, StatusFrame statusFrame,
			Vertx vertx,Integer rssiDevice, NotificationSettings notificationSettings)
	{
		// Reboot handling runs first, so any state reset it does happens before the new status
		// values are written below.
		if (statusFrame.isBooted()) {
			StatemanagementUtil.handleDeviceReboot(accessPoint, device, vertx);
		}
		// -1 marks the notifications as unsolicited events, not replies to a request, and the same
		// value goes into every notification built in this method.
		int requestID = -1;
		// One transaction DTO collects values for all channels in this frame. It is published once
		// at the very end, and only when atomic notifications are off.
		DeviceChannelsValuesNotificationDTO nonAtomicNotification = new DeviceChannelsValuesNotificationDTO(accessPoint.getID(), device.getID(), "event", requestID, BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION );

		HashMap<String, Object> changesStatusValues = new HashMap<>();
		// Both indexes start at 0, so status entries for channel 0 join the map that already holds
		// channel 0's device-level values and go out in the same notification.
		byte channelIndex = 0, initialChannelIndex = 0;
		device.setLastCyclicInfoTelegramTimestamp(timestamp);

		// Channel 0 holds the device-wide maintenance values: reachability, battery, duty cycle,
		// the signal strengths and pending configuration. They are refreshed from the frame header
		// before any status entries are read.
		IChannel initialChannel = device.getChannel(initialChannelIndex);
		if (initialChannel != null) {
			StateParameter stateParameter = initialChannel
					.getStateParameter("UNREACH");
			if (stateParameter != null) {
				// Update value stored in IChannel:
				IParameterValue value = initialChannel
						.getParameterValue("UNREACH");
				initialChannel.setParameterValue("UNREACH",
						timestamp, false);
				if (notificationSettings.isNotifyUnchangedStatusEnabled() || 
						(value == null || (!(value.getValue()
						.equals(false))))) {
					notificationSettings.setNotifyUnchangedStatus(true);
				
					// In this block a value goes into the change map only when atomic
					// notifications are enabled, and into the transaction DTO only when those are
					// enabled. The other helpers follow the same rule.
					if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
						changesStatusValues.put("UNREACH", false);
					}
						if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
							nonAtomicNotification.putDeviceParameter(initialChannelIndex, "UNREACH", false);
						}
					
				}
			}
			
			// LOW_BAT comes from a flag in the status frame itself, so every status frame
			// refreshes it, even one without status entries.
			stateParameter = initialChannel.getStateParameter("LOW_BAT");
			if (stateParameter != null) {
				// Update value stored in IChannel:
				IParameterValue value = initialChannel
						.getParameterValue("LOW_BAT");
				initialChannel.setParameterValue("LOW_BAT",
						timestamp, statusFrame.isLowBat());
				if (notificationSettings.isNotifyUnchangedStatusEnabled() || 
						(value == null || (!(value.getValue()
						.equals(statusFrame.isLowBat()))))) {
					if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
						changesStatusValues.put("LOW_BAT",
								statusFrame.isLowBat());
					}
						if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
							nonAtomicNotification.putDeviceParameter(initialChannelIndex, "LOW_BAT", statusFrame.isLowBat());
						}	
				}
			}

			// DUTY_CYCLE is the device's own duty-cycle flag from the frame. The per-channel
			// DUTY_CYCLE_LEVEL is handled separately in the LEVEL case.
			stateParameter = initialChannel.getStateParameter("DUTY_CYCLE");
			if (stateParameter != null) {
				// Update value stored in IChannel:
				IParameterValue value = initialChannel
						.getParameterValue("DUTY_CYCLE");
				initialChannel.setParameterValue("DUTY_CYCLE",
						timestamp, statusFrame.isDutyCycle());
				if (notificationSettings.isNotifyUnchangedStatusEnabled() || 
						(value == null || (!(value.getValue()
						.equals(statusFrame.isDutyCycle()))))) {
					if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
						changesStatusValues.put("DUTY_CYCLE",
								statusFrame.isDutyCycle());
					}
					
						if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
							nonAtomicNotification.putDeviceParameter(initialChannelIndex, "DUTY_CYCLE", statusFrame.isDutyCycle());
						}				
				}
			}
			
			//RSSI_PEER:
			stateParameter = initialChannel.getStateParameter("RSSI_PEER");
			if (stateParameter != null) {
				
				// Update value stored in IChannel:
				if ((statusFrame.getRssiValue() & 0xff) != 128) {
				// 128 means no connection between access point and device
					int rssiAsInt = 0 - statusFrame.getRssiValue();
					IParameterValue value = initialChannel.getParameterValue("RSSI_PEER");
					initialChannel.setParameterValue("RSSI_PEER",
							timestamp, rssiAsInt);
					if (notificationSettings.isNotifyUnchangedStatusEnabled() || 
							(value == null || (!(value.getValue()
							.equals(rssiAsInt))))) {
						if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
							changesStatusValues.put("RSSI_PEER",
									rssiAsInt);
						}
						
							if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
								nonAtomicNotification.putDeviceParameter(initialChannelIndex, "RSSI_PEER", rssiAsInt);
							}			
					}
				}
			}
			
			//RSSI_DEVICE
			stateParameter = initialChannel.getStateParameter("RSSI_DEVICE");
			// RSSI_DEVICE is the strength measured by the receiving access point and passed in by
			// the caller. For the access point's own frames that value is -1.
			if (stateParameter != null) {
				// Update value stored in IChannel:
				IParameterValue value = initialChannel
						.getParameterValue("RSSI_DEVICE");
				initialChannel.setParameterValue("RSSI_DEVICE",
						timestamp, rssiDevice);
				if (notificationSettings.isNotifyUnchangedStatusEnabled() || 
						(	value == null || (!(value.getValue()
						.equals(rssiDevice))))) {
					if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
						changesStatusValues.put("RSSI_DEVICE",
								rssiDevice);
					}
					
						if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
							nonAtomicNotification.putDeviceParameter(initialChannelIndex, "RSSI_DEVICE", rssiDevice);
						}			
				}
			}
			
			//CONFIG_PENDING
			StateParameter configPendingParameter = initialChannel.getStateParameter("CONFIG_PENDING");
			if (configPendingParameter != null) {
				// Read from the device's outgoing configuration queue at the time the status
				// arrives, not from the frame.
				boolean configPending = device.isAnyConfigurationTransmissionPending();
				IParameterValue value = initialChannel.getParameterValue("CONFIG_PENDING");
				initialChannel.setParameterValue("CONFIG_PENDING",timestamp, configPending);
				if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
						(value == null || (!(value.getValue()
						.equals(configPending))))) {
					if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
							changesStatusValues.put("CONFIG_PENDING",configPending);
					}
					if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
							nonAtomicNotification.putDeviceParameter(initialChannelIndex, "CONFIG_PENDING",configPending);
					}		
				}
			}
			
			// The DTO is passed here, so a BURST_LIMIT_WARNING change goes into the DTO when
			// transaction notifications are on, and into the map only when atomic ones are on.
			addBurstLimitWarningIfNeeded(timestamp, device, vertx,
					notificationSettings, nonAtomicNotification,
					changesStatusValues, initialChannelIndex, initialChannel);	
		}

		//end device status
		
		IChannel channel = device.getChannel(channelIndex);
		// Tracks repeated status entries of the same type on one channel. The first entry has
		// occurrence 0 and a direct repeat has occurrence 1. For example, a channel sending LEVEL
		// and then LEVEL again maps the first byte to LEVEL and PWM_LEVEL and the second to
		// SATURATION or CARRIER_SENSE_LEVEL.
		StatusDataType statusDataType = null;
		int statusDataTypeOccurence = 0;
		
		// A status frame without entries can mean the device dropped its state, so
		// handleDatalessStatusFrame may request a full status. The loop below then runs over the
		// empty list.
		if (statusFrame.getStatusData() == null || statusFrame.getStatusData().size() == 0) {
			HMIPApplicationHandler.handleDatalessStatusFrame(accessPoint, device, vertx);
		}
		
		for (StatusData statusData : statusFrame.getStatusData()) {
			// Entries are expected in channel order. When the channel changes, the changes
			// collected for the previous channel are flushed as one atomic notification and the
			// occurrence tracking restarts.
			if (statusData.getChannelIndex() != channelIndex) {
				statusDataType = null;
				// Publish event for all status values of last channel
				if (changesStatusValues.size() > 0) {
					DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, "event", requestID,BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
					changesStatusValues.clear();
				}

				// The index is updated even when the channel does not exist. Further entries for
				// the same missing index then skip this block and are dropped by the null check
				// below without another warning.
				channelIndex = statusData.getChannelIndex();
				channel = device.getChannel(channelIndex);
				if (channel == null) {
					if (device.getChannelList().size() != 1) { //do not log this warning for devices with only one channel
						logger.warn(
								"AP {}: Device {} send {} status for invalid channel with index {}",
								accessPoint.getID(), device.getID(), statusData.getType(), channelIndex);
					}
					continue;
				}
			}

			// Also covers a device whose channel 0 is missing, because channel starts as the
			// lookup for index 0.
			if (channel == null) { //prevent NPE when no channels are in the device
				continue;
			}
			// The type comparison is with the previous entry on this channel only. An entry of
			// another type in between resets the count to 0.
			if (statusData.getType().equals(statusDataType)) {
				++statusDataTypeOccurence;
			} else {
				statusDataType = statusData.getType();
				statusDataTypeOccurence = 0;
			}

			byte[] valueData = statusData.getValueData();
			// The one-byte scratch array is recreated for each entry. Several cases reassign it to
			// longer arrays, and that reassignment does not carry over to the next entry.
			byte[] partData = new byte[1];
			switch (statusData.getType()) {
				
				case TEMPERATURE: {
					// The two raw bytes are passed unchanged. The unknown, overflow and underflow
					// markers are checked in handleActualTemperatureStatus before conversion.
					handleActualTemperatureStatus(timestamp, notificationSettings,
							nonAtomicNotification, changesStatusValues,
							channelIndex, channel, valueData);
					break;
				}
				case TEMPERATURE_HUMIDITY: {
					//first: temperature
					byte[] temperatureValue = new byte[2];
					// The entry packs two temperature bytes followed by one humidity byte. The
					// temperature part is copied out so the helper sees the same two-byte layout
					// as a plain TEMPERATURE entry.
					temperatureValue[0] = valueData[0];
					temperatureValue[1] = valueData[1];
					handleActualTemperatureStatus(timestamp, notificationSettings,
							nonAtomicNotification, changesStatusValues, channelIndex,
							channel, temperatureValue);
					
					//second: humidity
					partData[0] = valueData[2];
					// Humidity raw 255 means unknown and stores null, 254 means overflow and
					// stores 101, and 253 means underflow and stores -1. Any other byte is
					// converted by the parameter's type converter.
					if((partData[0] & 0xff) == 255) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "HUMIDITY_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if((partData[0] & 0xff) == 254) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "HUMIDITY_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryNotifyParameter(timestamp, changesStatusValues, channel, "HUMIDITY", 101,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if((partData[0] & 0xff) == 253) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "HUMIDITY_STATUS", StateParameterStatus.UNDERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryNotifyParameter(timestamp, changesStatusValues, channel, "HUMIDITY", -1,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "HUMIDITY_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					break;
				}
				case LEVEL: {
					partData[0] = valueData[0];
					
					// The first LEVEL entry on a channel feeds LEVEL and PWM_LEVEL, and a second
					// one feeds SATURATION. Each helper call does nothing for a parameter the
					// channel does not define, so one entry serves dimmers, PWM outputs and color
					// channels alike.
					if (statusDataTypeOccurence == 0) {
						handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
								channelIndex, channel, partData, "LEVEL_STATUS", "LEVEL");
						handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
								channelIndex, channel, partData, "PWM_LEVEL_STATUS",
								"PWM_LEVEL");
					}
					
					if (statusDataTypeOccurence == 1) {
						handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
								channelIndex, channel, partData, "SATURATION_STATUS",
								"SATURATION");
					}

					// STATE and MOTION are derived from the same level byte, except when it is the
					// 255 unknown marker or the channel is a floor-heating direct transmitter.
					if (((partData[0] & 0xff) != 255)
							&& (channel.getChannelDescription()
									.getChannelTypeDescription().getChannelType() != ChannelType.CLIMATECONTROL_FLOOR_DIRECT_TRANSMITTER)) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MOTION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					//no level: set state to unknown:
					if (((partData[0] & 0xff) == 255)
						&& (hasStateUnknown(channel))) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					}

					// A second LEVEL entry on the same channel is read as carrier-sense level. The
					// empty status name makes handleLevelStatus skip the status parameter, because
					// no state parameter is named "".
					String parameterName = "DUTY_CYCLE_LEVEL";
					if (statusDataTypeOccurence == 1) {
						parameterName = "CARRIER_SENSE_LEVEL";
					}
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
							channelIndex, channel, partData, "", parameterName);
					// After the first LEVEL entry of a channel with DUTY_CYCLE_LEVEL, the access
					// point's combined duty-cycle value is recalculated and published.
					if (channel.getStateParameter("DUTY_CYCLE_LEVEL")  != null && statusDataTypeOccurence == 0) {
						VertxNotificationUtil.setAndNotifyAggregatedAccessPointDutyCycleValue(vertx, null, accessPoint);
					}
					
					
					// Lock actuators report their lock state in the same level byte, and the
					// converter maps it.
					tryConvertParameter(timestamp, changesStatusValues, channel, "LOCK_STATE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					break;
				}
				case OPERATING_VOLTAGE: {
					partData[0] = valueData[0];
					// Raw 255 means unknown and stores null. 254 means overflow and stores 25.3.
					// 253 means an external supply: the status becomes EXTERNAL and the voltage is
					// stored as null. Any other byte is converted normally.
					if ((partData[0] & 0xff) == 255) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if ((partData[0] & 0xff) == 254) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", 25.3,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if ((partData[0] & 0xff) == 253) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE_STATUS", StateParameterStatus.EXTERNAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					break;
				}
				case HEATING_CONTROLLER_STATE: {
					// Byte 0 holds the set point in bits 0 to 5 and the mode in bits 6 and 7. For
					// example, 0x8A gives set point raw 10 and mode 2. The mask after the shift is
					// needed because Java sign-extends the byte.
					partData[0] = (byte) (valueData[0] & 0x3F);
					// If a PERIOD entry appears anywhere in this frame, the set point belongs to a
					// party and only PARTY_SET_POINT_TEMPERATURE is written. Otherwise the normal
					// set point is written, and with mode 2 the party set point as well.
					if (containsStatusType(statusFrame, StatusDataType.PERIOD)) { // check status for Period
						tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_SET_POINT_TEMPERATURE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "SET_POINT_TEMPERATURE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						if (((valueData[0] >> 6) & 3) == 2) {
							tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_SET_POINT_TEMPERATURE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					partData[0] = (byte) ((valueData[0] >> 6) & 3);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SET_POINT_MODE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					// Byte 1 holds the active profile in bits 5 to 7 and the switch-point flag in
					// bit 4. Bit 3 selects whether the 11-bit time (bits 0 to 2 plus byte 2) is a
					// quick-veto time or a boost time.
					partData[0] = (byte) ((valueData[1] >> 5) & 7);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ACTIVE_PROFILE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					partData[0] = (byte) ((valueData[1] >> 4) & 1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SWITCH_POINT_OCCURED", partData,
							channelIndex, nonAtomicNotification, notificationSettings);

					final boolean isQuickVeto = (valueData[1] & (1 << 3)) != 0;
					partData = new byte[2];
					partData[0] = (byte) (valueData[1] & 7);
					partData[1] = valueData[2];
					// Only one of the two times is meaningful. During a quick veto, BOOST_TIME is
					// zeroed with a fresh two-byte array. Otherwise the time is the boost time,
					// and a zero time also clears QUICK_VETO_TIME.
					if (isQuickVeto) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "QUICK_VETO_TIME", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_TIME", new byte[2], channelIndex,
								nonAtomicNotification, notificationSettings);
					} else {
						tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_TIME", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						if ((partData[0] == 0) && (partData[1] == 0)) {
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"QUICK_VETO_TIME", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						}
					}
					break;
				}
				case VALVE_STATE: {
					// Byte 0 bit 7 is frost protection, bit 6 party mode, bit 5 window state and
					// bit 4 boost mode, and the low nibble is the valve state.
					partData[0] = (byte) (valueData[0] >> 7);
					tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					partData[0] = (byte) ((valueData[0] >> 6) & 1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_MODE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					partData[0] = (byte) ((valueData[0] >> 5) & 1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "WINDOW_STATE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					partData[0] = (byte) ((valueData[0] >> 4) & 1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_MODE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					partData[0] = (byte) (valueData[0] & 0xF);
					tryConvertParameter(timestamp, changesStatusValues, channel, "VALVE_STATE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					break;
				}
				case ERROR_CODE: {
					// The whole error bytes are handed to every error parameter, so each
					// parameter's converter must pick out its own bit. Parameters the channel does
					// not define are skipped, which lets one list serve all device kinds.
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_CODE", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_OVERHEAT", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_OVERLOAD", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_UPDATE", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SABOTAGE", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SENSOR_ERROR", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "TEMPERATURE_OUT_OF_RANGE", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_WIND_NORTH", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_WIND_COMMUNICATION", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_UNDERVOLTAGE", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_POWER_FAILURE", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_NON_FLAT_POSITIONING", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_COPROCESSOR", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_RESTART_NEEDED", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_BAD_RECHARGEABLE_BATTERY_HEALTH",
							valueData, channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_POWER_SHORT_CIRCUIT_BUS_1", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_POWER_SHORT_CIRCUIT_BUS_2", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_1", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_SHORT_CIRCUIT_DATA_LINE_BUS_2", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_BUS_CONFIG_MISMATCH", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);

					tryConvertParameter(timestamp, changesStatusValues, channel, "STATUS_FLAG_PLAYING_FILE_ACTIVE",
							valueData, channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "STATUS_FLAG_PLAYLIST_ACTIVE",
							valueData, channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "STATUS_FLAG_ERROR", valueData, channelIndex,
							nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "STATUS_FLAG_LOW_BAT", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_TEMP_OR_HUMIDITY_MEASUREMENT", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_PARTICULATE_MATTER_MEASUREMENT",
							valueData, channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_COMMUNICATION_PARTICULATE_MATTER_SENSOR",
							valueData, channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel,
							"ERROR_COMMUNICATION_TEMP_AND_HUMIDITY_SENSOR",
							valueData, channelIndex, nonAtomicNotification, notificationSettings);

					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_DEGRADED_CHAMBER", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SABOTAGE_STICKY", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "BLOCKED_PERMANENT", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "BLOCKED_TEMPORARY", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_JAMMED", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_DRIVE", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_COMMUNICATION", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_DRIVE_MODE", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);

					// Besides the per-flag parameters, the low nibble is also given as
					// ERROR_CODE_STATUS and the low two bits as ERROR_DALI_BUS.
					partData[0] = (byte) (valueData[0] & 0xF);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_CODE_STATUS", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					partData[0] = (byte) (valueData[0] & 3);
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_DALI_BUS", partData,
							channelIndex, nonAtomicNotification, notificationSettings);

					// These four DALI-related error flags are only set for universal light
					// receivers, which reuse the UNREACH parameter name at channel level.
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.UNIVERSAL_LIGHT_RECEIVER) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "UNREACH", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_CONTROL_GEAR_FAILURE", valueData,
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_LAMP_FAILURE", valueData,
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_LIMIT", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
					}
					tryConvertParameter(timestamp, changesStatusValues, channel, "ERROR_RELAY_FAILURE", valueData,
							channelIndex, nonAtomicNotification, notificationSettings);

					// Checks the value just stored, not only a change, so every error-code entry
					// logs at info level while the relay failure stays true.
					if (channel.getStateParameter("ERROR_RELAY_FAILURE") != null
							&& channel.getParameterValue("ERROR_RELAY_FAILURE") != null
							&& Boolean.TRUE.equals(channel.getParameterValue("ERROR_RELAY_FAILURE").getValue())) {
							logger.info("AP {}: Device {} channel {} has ERROR_RELAY_FAILURE",
									accessPoint.getID(), device.getID(), channelIndex);
					}
					
					// Only with the "Development.Mode.Active" property on, and only for the three
					// listed type IDs, the raw error bits are logged one by one and are not stored
					// anywhere.
					if (ServiceProperties.getBool("Development.Mode.Active", false)) {
						if (device.getDeviceType().getId() == 350 || device.getDeviceType().getId() ==352 || device.getDeviceType().getId() ==351) {
							boolean errorBrightness = (valueData[0] & 0x02) != 0;
							boolean errorTemperature = (valueData[0] & 0x04) != 0;
							boolean errorRelhumidity = (valueData[0] & 0x08) != 0;
							boolean errorDurationcounter = (valueData[0] & 0x10) != 0;
							boolean errorSensorTimerMonitor = (valueData[0] & 0x20) != 0;
							boolean errorWindcommunication = (valueData[0] & 0x80) != 0;
							logger.info("AP {}: DEVELOPMENT_ONLY {} {} ErrorCodes 0x{}: ERROR_BRIGHTNESS={}, ERROR_TEMPERATURE={}, ERROR_RELHUMIDITY={}, ERROR_DURATIONCOUNTER={}, ERROR_SENSOR_TIMER_MONITOR={}, ERROR_WIND_COMMUNICATION={}",
									accessPoint.getID(), device.getDeviceType().getLabel(), device.getID(), 
									ByteArrayUtils.getHexString(valueData),
									errorBrightness, errorTemperature, errorRelhumidity, 
									errorDurationcounter, errorSensorTimerMonitor, errorWindcommunication);
						}
					}
					
					// Floor-heating transceivers pack their flags into the error byte. Bits 5 to 7
					// are the valve state, and bits 4 down to 0 are external clock, dew-point
					// alarm, emergency operation, frost protection and humidity limiter, each
					// turned into 0 or 1.
					if ((channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER )
							|| (channel.getChannelDescription()
									.getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_TRANSCEIVER)) {
						partData[0] = (byte) ((valueData[0] & 0xE0) >> 5);
						tryConvertParameter(timestamp, changesStatusValues, channel, "VALVE_STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 4)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EXTERNAL_CLOCK", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 3)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "DEW_POINT_ALARM", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 2)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EMERGENCY_OPERATION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_LIMITER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

					}
					break;
				}
				case LEVEL_WITH_PROFILE: {
					// Byte 0 is the level and byte 1 is the profile byte, which includes an
					// activity state. STATE is only derived for a known level.
					partData[0] = valueData[0];
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
						channelIndex, channel, partData, "LEVEL_STATUS", "LEVEL");
					
					tryConvertParameter(timestamp, changesStatusValues, channel, "LOCK_STATE", partData,
							channelIndex, nonAtomicNotification, notificationSettings);

					if (((partData[0] & 0xff) != 255)) {
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, valueData[1], true);
					break;
				}
				case HUE_SATURATION_LEVEL_WITH_PROFILE: {
					try
					{
						// Hue is a two-byte value where 65535 means unknown and stores null. The
						// readInt length check can throw, and in that case hue is skipped but the
						// rest of the entry is still decoded.
						final byte[] hueData = new byte[] { valueData[0], valueData[1] };
						// HUE_STATUS
						
						if (ByteArrayUtils.readInt(hueData, 0, hueData.length) == 65535) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "HUE_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "HUE", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "HUE_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "HUE", hueData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid hue status data length", ex);
					}
					
					// Byte 2 is saturation, byte 3 the level and byte 4 the profile information.
					partData[0] = valueData[2];
					// SATURATION_STATUS
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
							channelIndex, channel, partData, "SATURATION_STATUS", "SATURATION");

					partData[0] = valueData[3];
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
							channelIndex, channel, partData, "LEVEL_STATUS", "LEVEL");

					handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, valueData[4], true);
					
					// A universal light receiver reporting hue and saturation is not in
					// color-temperature mode. Color temperature is therefore set to unknown, and
					// the dim-to-warm, human-centric and effect states are reset to 0.
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.UNIVERSAL_LIGHT_RECEIVER) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
						partData[0] = 0;
						tryConvertParameter(timestamp, changesStatusValues, channel, "DIM2WARM_STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMAN_CENTRIC_LIGHT_STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EFFECT", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					break;
				}
				case COLOR_TEMPERATURE_WITH_PROFILE: {
					try
					{
						// Byte 0 is the color temperature, where 255 means unknown and stores
						// null. Byte 1 is the level and byte 2 the profile information.
						final byte[] ctData = new byte[] { valueData[0]};
						if (ByteArrayUtils.readInt(ctData, 0, ctData.length) == 255) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
						else
						{
							tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE", ctData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
						
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid color temperature status data length", ex);
					}
					
					partData[0] = valueData[1];
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
								channelIndex, channel, partData, "LEVEL_STATUS", "LEVEL");							
					handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, valueData[2], true);
					
					// A universal light receiver in color-temperature mode has no hue, so HUE
					// becomes unknown and EFFECT is reset. partData holds 0 at this point, so
					// SATURATION is converted from raw 0 with NORMAL status.
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.UNIVERSAL_LIGHT_RECEIVER) {
						partData[0] = 0;
						tryConvertParameter(timestamp, changesStatusValues, channel, "EFFECT", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						
						tryNotifyParameter(timestamp, changesStatusValues, channel, "HUE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
						
						handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
										channelIndex, channel, partData, "SATURATION_STATUS", "SATURATION");
					}
					
					break;
				}
				case BINARY_WITH_PROFILE: {
					// set level from the binary state
					partData[0] = (byte) (((valueData[0] >> 6) & 1) * 200);

					// The on/off bit (bit 6) is scaled to a level byte of 0 or 200, so the same
					// converter handles binary and dimmer levels. For example, 0x40 gives 200, and
					// that same byte then sets STATE.
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
							channelIndex, channel, partData, "LEVEL_STATUS", "LEVEL");

					tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData, channelIndex,
							nonAtomicNotification, notificationSettings);
					
					// extract profile mode and profile
					// index from BYTE
					handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, valueData[0], false);
					break;
				}
				case ENERGY_METER: {
					try
					{
						// ENERGY_COUNTER_OVERFLOW
						partData[0] = (byte) ((valueData[0] >> 7) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ENERGY_COUNTER_OVERFLOW",
								partData, channelIndex, nonAtomicNotification, notificationSettings);

						// ENERGY_COUNTER
						partData = ByteArrayUtils.readBytes(valueData, 0, 3);
						partData[0] &= 0x7F;
						tryConvertParameter(timestamp, changesStatusValues, channel, "ENERGY_COUNTER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						// POWER
						int exponent = (valueData[3] >> 6) & 3;
						partData = ByteArrayUtils.readBytes(valueData, 3, 2);
						partData[0] &= 0x3F;
						int powerValueAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);					
						if (powerValueAsInt == 16383) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "POWER_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "POWER", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (powerValueAsInt == 16382) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "POWER_STATUS", StateParameterStatus.OVERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							powerValueAsInt = 16367001;
							partData = ByteArrayUtils.getBytes(powerValueAsInt, 4);
							tryConvertParameter(timestamp, changesStatusValues, channel, "POWER", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						} else {
							powerValueAsInt = (int) (powerValueAsInt * Math.pow(10, exponent));
							partData = ByteArrayUtils.getBytes(powerValueAsInt, 4);
							tryNotifyParameter(timestamp, changesStatusValues, channel, "POWER_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "POWER", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						}
	
						// CURRENT
						partData = ByteArrayUtils.readBytes(valueData, 5, 2);					
						// Current is two bytes, where 65535 means unknown and stores null. The
						// 65534 overflow value is still converted, so its stored value comes from
						// the converter.
						if (ByteArrayUtils.readInt(partData, 0, partData.length) == 65535) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "CURRENT_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (ByteArrayUtils.readInt(partData, 0, partData.length) == 65534) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "CURRENT_STATUS", StateParameterStatus.OVERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "CURRENT_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}

						// VOLTAGE
						partData = new byte[2];
						// Voltage is 12 bits split across bytes 7 and 8. For example, byte 7 =
						// 0xAB and byte 8 = 0xCD give partData {0x0A, 0xBC}. 4095 means unknown,
						// and 4094 means overflow, which is replaced by {0x0F, 0xF0} before
						// conversion.
						partData[0] = (byte) ((valueData[7] >> 4) & 0x0F);
						partData[1] = (byte) (((valueData[7] & 0x0F) << 4) | ((valueData[8] >> 4) & 0x0F));
						if (ByteArrayUtils.readInt(partData, 0, partData.length) == 4095) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLTAGE_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (ByteArrayUtils.readInt(partData, 0, partData.length) == 4094) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLTAGE_STATUS", StateParameterStatus.OVERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							partData = new byte[] { 0x0F, (byte) 0xF0 };
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLTAGE_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						}

						// FREQUENCY
						partData = ByteArrayUtils.readBytes(valueData, 8, 2);
						// Frequency takes the low nibble of byte 8 plus byte 9. 2046 means
						// unknown, 2045 means no frequency was measured (status ERROR), 2047
						// stores 70.4 and 2048 stores 29.59. Other values go to the converter.
						partData[0] = (byte) (0x0F & partData[0]);
						if (ByteArrayUtils.readInt(partData, 0, partData.length) == 2046) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FREQUENCY_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "FREQUENCY", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (ByteArrayUtils.readInt(partData, 0, partData.length) == 2045) { // 0x07FD
							// means "no frequency measured"
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FREQUENCY_STATUS", StateParameterStatus.ERROR.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "FREQUENCY", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (ByteArrayUtils.readInt(partData, 0, partData.length) == 2047) { // 0x07FF
							// means "overflow" RAW : 2047
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FREQUENCY_STATUS", StateParameterStatus.OVERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FREQUENCY", 70.4,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (ByteArrayUtils.readInt(partData, 0, partData.length) == 2048) { // 0x0800
							// means "underflow" RAW : 2048
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FREQUENCY_STATUS", StateParameterStatus.UNDERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FREQUENCY", 29.59,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FREQUENCY_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "FREQUENCY", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid energy meter status data length", ex);
					}
					
					break;
				}
				case BINARY_GROUP: {
					// One entry covers four consecutive channels, with byte i belonging to channel
					// base + i. Each channel's changes are flushed before the next so every
					// notification names the right channel.
					for (int i = 0; i < 4; i++) {
						if ((changesStatusValues.size() > 0) && (i != 0)) {
							DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, "event", requestID,BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
							vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							changesStatusValues.clear();
						}
						// The outer channelIndex and channel are overwritten, so after this entry
						// they point at the last channel of the group, and the next entry is
						// compared against that index.
						channelIndex = (byte) (statusData.getChannelIndex() + i);
						channel = device.getChannel(channelIndex);
						if (channel == null) {
							// Missing channels are logged at debug level except for the one listed
							// device type ID.
							if (device.getDeviceType().getId() != 0x012A) {
								logger.debug(
										"AP {}: Device {} send binary group status for invalid channel with index {}",
										accessPoint.getID(), device.getID(), channelIndex);
							}
						} else {
							// Bit 6 of each byte is scaled to 0 or 200 and used for both LEVEL and
							// STATE. The same byte then gives the profile bits without an activity
							// state.
							partData[0] = (byte) (200 * ((valueData[i] >> 6) & 1));
							// level:
							tryConvertParameter(timestamp, changesStatusValues, channel, "LEVEL", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
							// state:
							tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
							// profileMode and profileIndex and overwrite
							// profileIndex:
							handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
									channelIndex, channel, valueData[i], false);
						}
					}
					break;
				}
				case SMOKE_DETECTOR_STATE: {
					// smokeDetectorTestResult:
					partData[0] = (byte) ((valueData[0] >> 4) & 7);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SMOKE_DETECTOR_TEST_RESULT",
							partData, channelIndex, nonAtomicNotification, notificationSettings);
					// smokeDetectorAlarmStatus:
					partData[0] = (byte) (valueData[0] & 3);
					tryConvertParameter(timestamp, changesStatusValues, channel, "SMOKE_DETECTOR_ALARM_STATUS",
							partData, channelIndex, nonAtomicNotification, notificationSettings);
					break;
				}
				case TIME_OF_OPERATION: {
					// The top two bits are the unit (0 seconds, 1 minutes, 2 hours, 3 days) and
					// the low 14 bits the count. For example, unit 2 with value 5 gives 18000
					// seconds. 16383 means unknown and 16382 means overflow, and both store null.
					int unit = ((valueData[0] >> 6) & 3);
					int value = (((valueData[0] & 0x3f) << 8) | (valueData[1] & 0xff));
					if (value == 16383) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION", null,
								channelIndex, nonAtomicNotification, notificationSettings);
						
					} else if (value == 16382) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);						
						// 86400s = 24*60*60s ->> 1 day 
						value = value * 86400;
						
						tryConvertParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						// unit 1: minute, 2: hour, 3: day							
						switch (unit) {
						case 1:
							value *= 60;
							break;
						case 2:
							value *= 3600;
							break;
						case 3:
							value *= 86400;
							break;
						default:
							break;
						}
						partData = ByteArrayUtils.getBytes(value, 4);
						tryNotifyParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TIME_OF_OPERATION", partData,
							channelIndex, nonAtomicNotification, notificationSettings);
					}
					break;
				}
				case BINARY: {
					// A binary entry's flags byte means different things per channel type. Each
					// block below checks a different type, so at most one of them decodes the byte
					// for a given channel.
					partData = new byte[1];
					
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.MOTIONDETECTOR_TRANSCEIVER) {
						// STATUS_FLAGS byte
						// MOTION
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MOTION", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						// MOTION_DETECTION_ACTIVE
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MOTION_DETECTION_ACTIVE",
								partData, channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.GENERIC_INPUT_TRANSMITER) {
						// STATUS_FLAGS byte
						// STATE
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// CHANGE_OVER
						partData[0] = (byte) ((valueData[0] & (1 << 7)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "CHANGE_OVER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// TEMPERATURE_LIMITER
						partData[0] = (byte) ((valueData[0] & (1 << 6)) != 0 ? 1
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TEMPERATURE_LIMITER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// EXTERNAL_CLOCK
						partData[0] = (byte) ((valueData[0] & (1 << 5)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EXTERNAL_CLOCK", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// HUMIDITY_LIMITER
						partData[0] = (byte) ((valueData[0] & (1 << 4)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_LIMITER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// TACTILE_SWITCH
						partData[0] = (byte) ((valueData[0] & (1 << 3)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TACTILE_SWITCH", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					if ((channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER )
							|| (channel.getChannelDescription()
									.getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_TRANSCEIVER)) {
						// STATUS_FLAGS byte						
						// PRE_HUMIDITY_LIMITER
						partData[0] = (byte) ((valueData[0] & (1 << 6)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "PRE_HUMIDITY_LIMITER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// HUMIDITY_LIMITER
						partData[0] = (byte) ((valueData[0] & (1 << 5)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_LIMITER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// EXTERNAL_CLOCK
						partData[0] = (byte) ((valueData[0] & (1 << 4)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EXTERNAL_CLOCK", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// DEW_POINT_ALARM
						partData[0] = (byte) ((valueData[0] & (1 << 3)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "DEW_POINT_ALARM", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// EMERGENCY_OPERATION
						partData[0] = (byte) ((valueData[0] & (1 << 2)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EMERGENCY_OPERATION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// FROST_PROTECTION
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// STATE
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.MAINTENANCE) {
						// STATUS_FLAGS byte
						// TEMPERATURE_LIMITER
						partData[0] = (byte) ((valueData[0] & (1 << 3)) != 0 ? 1
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TEMPERATURE_LIMITER", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// HUMIDITY_ALARM
						partData[0] = (byte) ((valueData[0] & (1 << 2)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_ALARM", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// HEATING_COOLING
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HEATING_COOLING", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// DATE_TIME_UNKNOWN
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "DATE_TIME_UNKNOWN", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER) {
						partData[0] = (byte) ((valueData[0] >> 7));
						tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] >> 6) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_MODE", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						
						partData[0] = (byte) ((valueData[0] >> 5) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "WINDOW_STATE", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						
						partData[0] = (byte) ((valueData[0] >> 4) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "BOOST_MODE", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						
						partData[0] = (byte) ((valueData[0] >> 3) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "SYSTEM_OPERATION_MODE_OFF", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						
						// These two flags are kept at their bit value (0x02 and 0x01) and not
						// reduced to 1, so the converter sees the raw bit weight.
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 0x02
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ROTARY_PUSH_WHEEL_USED", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 0x01
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HEATING_COOLING", partData,
								channelIndex, nonAtomicNotification, notificationSettings);

					}
					
					// CONTROL_MODE_CENTRAL, HUMIDITY_ALARM, EMERGENCY_OPERATION, FROST_PROTECTION, STATE
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.CLIMATECONTROL_FLOOR_DIRECT_TRANSMITTER) {
						// CONTROL_MODE_CENTRAL
						partData[0] = (byte) ((valueData[0] & (1 << 4)) != 0 ? 0x10
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "CONTROL_MODE_CENTRAL", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// HUMIDITY_ALARM
						partData[0] = (byte) ((valueData[0] & (1 << 3)) != 0 ? 1
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "HUMIDITY_ALARM", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// EMERGENCY_OPERATION
						partData[0] = (byte) ((valueData[0] & (1 << 2)) != 0 ? 1
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "EMERGENCY_OPERATION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// FROST_PROTECTION
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FROST_PROTECTION", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						// STATE
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1
								: 0);
						tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}

					// PRESENCE_DETECTION_*
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.PRESENCEDETECTOR_TRANSCEIVER) {
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"PRESENCE_DETECTION_STATE", partData, channelIndex,
								nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"PRESENCE_DETECTION_ACTIVE", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
					}

					// LAST_PASSAGE_DIRECTION, CURRENT_PASSAGE_DIRECTION
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.PASSAGE_DETECTOR_DIRECTION_TRANSMITTER) {
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"LAST_PASSAGE_DIRECTION", partData, channelIndex,
								nonAtomicNotification, notificationSettings);

						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"CURRENT_PASSAGE_DIRECTION", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
					}
					
					//SELF_CALIBRATION_RESULT
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.BLIND_TRANSMITTER
							|| channel.getChannelDescription()
									.getChannelTypeDescription().getChannelType() == ChannelType.SHUTTER_TRANSMITTER) {
						partData[0] = (byte) ((valueData[0] & 0x1) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"SELF_CALIBRATION_RESULT", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						
						// A calibration result reported as changed to true in either collection
						// triggers a DEVICE_CONFIG_ASK for "SELF_CALIBRATION". An unchanged true
						// value that was not reported does not trigger a new request.
						if (channel.getStateParameter("SELF_CALIBRATION_RESULT") != null) {
							// SELF_CALIBRATION_RESULT was changed,
							//  --> now get new value (DEVICE_CONFIG_ASK)
							Object resultValue = changesStatusValues.get("SELF_CALIBRATION_RESULT");
							Object resultValue2 = nonAtomicNotification.getDeviceParameter(channelIndex, "SELF_CALIBRATION_RESULT");
							if (Boolean.TRUE.equals(resultValue) || Boolean.TRUE.equals(resultValue2)) {
								DeviceChannelCommandDTO requestConfig = new DeviceChannelCommandDTO(accessPoint.getID(), device.getID(), channelIndex, "SELF_CALIBRATION", requestID, BackendCommandType.DEVICE_CONFIG_ASK);
								vertx.eventBus().request("backend.command.hmip", requestConfig.toJson());
							}
						}
					}
					
					// POWER_MAINS_FAILURE
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.POWER_MAINS_TRANSMITTER) {
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"POWER_MAINS_FAILURE", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
					}
					
					// WATER_DETECTION_TRANSMITTER
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.WATER_DETECTION_TRANSMITTER) {
						// ALARMSTATE
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"ALARMSTATE", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
						// MOISTURE_DETECTED
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 2 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"MOISTURE_DETECTED", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
						// WATERLEVEL_DETECTED
						partData[0] = (byte) ((valueData[0] & (1 << 2)) != 0 ? 4 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"WATERLEVEL_DETECTED", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
					}
					
					// RAIN_DETECTION_TRANSMITTER
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.RAIN_DETECTION_TRANSMITTER) {
						// RAINING
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"RAINING", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						// HEATER_STATE
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 2 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"HEATER_STATE", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
					}
					
					// ALARM_SWITCH_VIRTUAL_RECEIVER
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.ALARM_SWITCH_VIRTUAL_RECEIVER) {
						// The first binary entry of an alarm switch holds the acoustic alarm flag
						// in bit 0 and zones 1 to 7 active in bits 1 to 7. A second entry holds
						// the optical alarm flag and the zone alarm bits in the same positions.
						if (statusDataTypeOccurence == 0) {
							// ACOUSTIC_ALARM_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ACOUSTIC_ALARM_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_1_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_1_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_2_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 2)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_2_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							
							// ZONE_3_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 3)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_3_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							
							// ZONE_4_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 4)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_4_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_5_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 5)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_5_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_6_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 6)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_6_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_7_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 7)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_7_ACTIVE", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						} else if (statusDataTypeOccurence == 1) {
							// OPTICAL_ALARM_ACTIVE
							partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"OPTICAL_ALARM_ACTIVE", valueData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_1_ALARM
							partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_1_ALARM", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_2_ALARM
							partData[0] = (byte) ((valueData[0] & (1 << 2)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_2_ALARM", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							
							// ZONE_3_ALARM
							partData[0] = (byte) ((valueData[0] & (1 << 3)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_3_ALARM", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							
							// ZONE_4_ALARM
							partData[0] = (byte) ((valueData[0] & (1 << 4)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_4_ALARM", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_5_ALARM
							partData[0] = (byte) ((valueData[0] & (1 << 5)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_5_ALARM", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_6_ALARM
							partData[0] = (byte) ((valueData[0] & (1 << 6)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_6_ALARM", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
							// ZONE_7_ALARM
							partData[0] = (byte) ((valueData[0] & (1 << 7)) != 0 ? 1 : 0);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									"ZONE_7_ALARM", partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						}
					}
					
					//USER_AUTHORIZATION_01 .. USER_AUTHORIZATION_08
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.MAINTENANCE_BAT_EL) {
						// The same flags byte goes to all eight USER_AUTHORIZATION_01 to
						// USER_AUTHORIZATION_08 parameters, so each one's converter must pick its
						// own bit.
						partData[0] = valueData[0];
						for (int i = 0; i < 8; i++) {
							String parameterName = String.format("%s%02d", "USER_AUTHORIZATION_", i + 1);
							tryConvertParameter(timestamp, changesStatusValues, channel,
									parameterName, partData, channelIndex,
									nonAtomicNotification, notificationSettings);
						}
					}
					
					// UNIVERSAL_LIGHT_RECEIVER
					if (channel.getChannelDescription()
							.getChannelTypeDescription().getChannelType() == ChannelType.UNIVERSAL_LIGHT_RECEIVER) {
						// A universal light receiver reports dim-to-warm in bit 0 and
						// human-centric light in bit 1.
						partData[0] = (byte) ((valueData[0] & (1 << 0)) != 0 ? 1 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"DIM2WARM_STATE", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						partData[0] = (byte) ((valueData[0] & (1 << 1)) != 0 ? 2 : 0);
						tryConvertParameter(timestamp, changesStatusValues, channel,
								"HUMAN_CENTRIC_LIGHT_STATE", valueData, channelIndex,
								nonAtomicNotification, notificationSettings);
					}
					break;
				}
				case PERIOD: {
					// Party start is built from bytes 0 and 1, the high nibble of byte 4 and byte
					// 5. Party end uses bytes 2 and 3, the low nibble of byte 4 and byte 6. The
					// converter expects these four-byte layouts.
					partData = new byte[4];
					partData[0] = valueData[0];
					partData[1] = valueData[1];
					partData[2] = (byte) ((valueData[4] >> 4) & 0xF);
					partData[3] = valueData[5];
					tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_TIME_START", partData, channelIndex,
							nonAtomicNotification, notificationSettings);

					partData = new byte[4];
					partData[0] = valueData[2];
					partData[1] = valueData[3];
					partData[2] = (byte) ((valueData[4]) & 0xF);
					partData[3] = valueData[6];
					tryConvertParameter(timestamp, changesStatusValues, channel, "PARTY_TIME_END", partData, channelIndex,
							nonAtomicNotification, notificationSettings);
					break;
				}
				case ILLUMINATION:
				case BRIGHTNESS: {
					try
					{
						// The top two bits of byte 0 are a decimal exponent and the remaining 14
						// bits of bytes 0 and 1 the mantissa. A second entry of this type on the
						// same channel is stored as CURRENT_ILLUMINATION.
						int exponent = (valueData[0] >> 6) & 3;
						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= 0x3F;
						int illuminationeAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);

						String parameterName = "ILLUMINATION";
						String parameterStatusName = "ILLUMINATION_STATUS";
						if (statusDataTypeOccurence == 1) {
							// alternating ILLUMINATION
							parameterName = "CURRENT_ILLUMINATION";
							parameterStatusName = "CURRENT_ILLUMINATION_STATUS";
						} 
						
						handleIlluminationStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
								channelIndex, channel, exponent, illuminationeAsInt, 
								parameterName, parameterStatusName);
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				case ILLUMINATION_WITH_MORE_DATA:
				case BRIGHTNESS_WITH_MORE_DATA: {
					try
					{
						int exponent = (valueData[0] >> 6) & 3;
						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= 0x3F;
						int illuminationeAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);
						
						String parameterName = "ILLUMINATION";
						String parameterStatusName = "ILLUMINATION_STATUS";
						if (statusDataTypeOccurence == 1) {
							// alternating ILLUMINATION
							parameterName = "CURRENT_ILLUMINATION";
							parameterStatusName = "CURRENT_ILLUMINATION_STATUS";
						} 
						
						handleIlluminationStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
							channelIndex, channel, exponent, illuminationeAsInt, 
							parameterName, parameterStatusName);
				
						// SUNSHINE_THRESHOLD_OVERRUN
						partData = new byte[1];
						// After the illumination value, byte 2 bit 7 flags a sunshine threshold
						// overrun and bit 6 a sunshine-duration overflow. The low 14 bits of bytes
						// 2 and 3 are the sunshine duration.
						partData[0] = (byte) ((valueData[2] >> 7) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "SUNSHINE_THRESHOLD_OVERRUN",
								partData, channelIndex, nonAtomicNotification, notificationSettings);

						// SUNSHINEDURATION_OVERFLOW
						partData[0] = (byte) ((valueData[2] >> 6) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "SUNSHINEDURATION_OVERFLOW",
								partData, channelIndex, nonAtomicNotification, notificationSettings);

						// SUNSHINEDURATION
						partData = ByteArrayUtils.readBytes(valueData, 2, 2);
						partData[0] &= 0x3F;
						tryConvertParameter(timestamp, changesStatusValues, channel, "SUNSHINEDURATION",
								partData, channelIndex, nonAtomicNotification, notificationSettings);
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				case RAINFALL: {
					try
					{
						partData = new byte[1];
						// RAINING
						partData[0] = (byte) ((valueData[0] >> 7) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "RAINING", partData, channelIndex,
								nonAtomicNotification, notificationSettings);
						// RAIN_COUNTER_OVERFLOW
						partData[0] = (byte) ((valueData[0] >> 6) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER_OVERFLOW", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
	
						// RAIN_COUNTER
						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= 0x3F;
						int windSpeedAsint = ByteArrayUtils.readInt(partData, 0, 2);
						if (windSpeedAsint == 16383) { // 0x3FFF means "invalid rain value/no sensor"
							tryNotifyParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER_STATUS",
									StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {							
							tryNotifyParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER_STATUS",
									StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "RAIN_COUNTER", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				case WIND: {
					try
					{
						partData = new byte[1];
						// WIND_DIR_RANGE
						partData[0] = (byte) ((valueData[0] >> 4) & 0xF);
						if (partData[0] == 0xF) { // 0xF means "invalid" range
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE_STATUS",
									StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (partData[0] == 0xE) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE_STATUS",
									StateParameterStatus.OVERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE_STATUS",
									StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR_RANGE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
						// WIND_THRESHOLD_OVERRUN
						partData[0] = (byte) ((valueData[0] >> 3) & 1);
						tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_THRESHOLD_OVERRUN", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
	
						// WIND_SPEED
						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						// Wind speed is 11 bits, the low three bits of byte 0 plus byte 1. 2047
						// means unknown and 2046 stores the fixed overflow value 200.1. Byte 2 is
						// the direction, where 255 means unknown.
						partData[0] &= 7;
						int windSpeedAsint = ByteArrayUtils.readInt(partData, 0, 2);
						if (windSpeedAsint == 2047) { // 2047 means "invalid wind value/no sensor"
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_SPEED_STATUS",
									StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_SPEED", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (windSpeedAsint == 2046) { 
							// 2046 means "overflow" and value 200.1 will be shown 
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_SPEED_STATUS",
									StateParameterStatus.OVERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_SPEED", 200.1,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_SPEED_STATUS",
									StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_SPEED", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
	
						// WIND_DIR
						partData = ByteArrayUtils.readBytes(valueData, 2, 1);
						int windDirectionAsInt = ByteArrayUtils.readInt(partData, 0, 1);
						if (windDirectionAsInt == 255) { // 0xFF means "invalid value/no sensor"
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_DIR_STATUS",
									StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "WIND_DIR_STATUS",
									StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "WIND_DIR", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				case COUNTER_VALUE: {
					// PASSAGE_COUNTER_OVERFLOW
					partData[0] = (byte) ((valueData[0] >> 7) & 1);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_COUNTER_OVERFLOW",
							partData, channelIndex, nonAtomicNotification, notificationSettings);
	
					// PASSAGE_COUNTER_VALUE
					partData[0] = (byte) (valueData[0] & 0x7F);
					tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_COUNTER_VALUE",
							partData, channelIndex, nonAtomicNotification, notificationSettings);
					break;
				}
				case SPEED: {
					try
					{
						partData = new byte[2];
						// An 11-bit speed, where 0x7FF means unknown and 0x7FE stores the fixed
						// overflow value 200.1.
						partData[0] = (byte) (valueData[0] & 7);
						partData[1] = valueData[1];
						int speedAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);
						if (speedAsInt == 0x7FF) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED_STATUS",
									StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (speedAsInt == 0x7FE) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED_STATUS",
									StateParameterStatus.OVERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryNotifyParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED", 200.1,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED_STATUS",
									StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "PASSAGE_SPEED", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				case TWO_LEVEL_WITH_PROFILE: {
					partData[0] = valueData[0];
					
					// Byte 0 feeds LEVEL and also SMOKE_LEVEL, and byte 1 feeds LEVEL_2 and also
					// DIRT_LEVEL. Only the parameters the channel defines are written, and byte 2
					// is the profile byte.
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
						channelIndex, channel, partData, "LEVEL_STATUS", "LEVEL");
					
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
					channelIndex, channel, partData, null, "SMOKE_LEVEL");
					
					partData[0] = valueData[1];
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
							channelIndex, channel, partData, "LEVEL_2_STATUS", "LEVEL_2");
					
					handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
					channelIndex, channel, partData, null, "DIRT_LEVEL");
					
					
					handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, valueData[2],
							true);
					break;
				}
				case TWO_16BIT_LEVEL_WITH_PROFILE: {
					partData = new byte[]{valueData[0], valueData[1]};
					// Each level is two bytes (bytes 0 and 1, then 2 and 3), checked for the
					// 0xFFxx markers in handle16BitLevelStatus. Byte 4 is the profile information.
					handle16BitLevelStatus(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, partData, 
							"LEVEL_STATUS", "LEVEL");

					partData = new byte[]{valueData[2], valueData[3]};
					handle16BitLevelStatus(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, partData, 
							"LEVEL_2_STATUS", "LEVEL_2");
					handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification,
							changesStatusValues, channelIndex, channel, valueData[4],
							true);
					break;
				}
				case FLAG_REGISTER_24: {
					// The whole flag register is handed to every parameter below, so each
					// converter must pick its own bit. CODE_USED_00 to CODE_USED_24 makes 25
					// parameters.
					partData = valueData;
					
					// WEEK_PROGRAM_CHANNEL_LOCKS
					tryConvertParameter(timestamp, changesStatusValues, channel, "WEEK_PROGRAM_CHANNEL_LOCKS",
							partData, channelIndex, nonAtomicNotification, notificationSettings);
					
					for (int i = 0; i <= 24; i++) {
						// CODE_USED_00 .. CODE_USED_24
						final String identifier = String.format("%s%02d", "CODE_USED_", i);
						tryConvertParameter(timestamp, changesStatusValues, channel, identifier, partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					String displayUpdateIdentifier = String.format("%s%02d", "DISPLAY_UPDATE_REQUEST_", 2);
					// A channel that defines DISPLAY_UPDATE_REQUEST_02 splits the display flags
					// over two entries. The first covers indexes 0 to 24 and the second 24 to 41.
					// Without it, both entries cover 0 to 41, and indexes 42 to 59 are only
					// handled from a third entry on.
					boolean hasEvenDisplayUpdateRequest = channel.getStateParameter(displayUpdateIdentifier) != null; 
					
					for (int i = 0; i < 60; i++) {
						if (!((statusDataTypeOccurence == 1 && i < 24 && hasEvenDisplayUpdateRequest)
								|| (statusDataTypeOccurence == 1 && i >= 42)
								|| (statusDataTypeOccurence == 0 && i > 24 && hasEvenDisplayUpdateRequest)
								|| (statusDataTypeOccurence == 0 && i >= 42)
								)){
							String identifier = String.format("%s%02d", "DISPLAY_UPDATE_REQUEST_", i);
							tryConvertParameter(timestamp, changesStatusValues, channel, identifier, partData,
									channelIndex, nonAtomicNotification, notificationSettings);
							
							//now request the update status
							if (channel.getParameterValue(identifier) != null
									&& (Boolean.TRUE.equals(channel.getParameterValue(identifier).getValue()))) {
								RFDDisplayUpdateStatusRegistrationRequest displayUpdateStatusRegistrationRequest = new RFDDisplayUpdateStatusRegistrationRequest(accessPoint.getID(), device.getID(), i);
								vertx.eventBus().request("/rfd/display/update/status/deregister/request", JsonObject.mapFrom(displayUpdateStatusRegistrationRequest));
								
								RFDDisplayUpdateStatusRequest displayUpdateStatusRequest = new RFDDisplayUpdateStatusRequest(accessPoint.getID(), device.getID(), i);
								vertx.eventBus().request("/rfd/display/update/status/request",JsonObject.mapFrom(displayUpdateStatusRequest));
								
							} else if (channel.getParameterValue(identifier) != null
									&& (Boolean.FALSE.equals(channel.getParameterValue(identifier).getValue()))) {
								RFDDisplayUpdateStatusUnregistrationRequest displayUpdateStatusUnregistrationRequest = new RFDDisplayUpdateStatusUnregistrationRequest(accessPoint.getID(), device.getID(), i);
								vertx.eventBus().request("/rfd/display/update/status/unregister/request",JsonObject.mapFrom(displayUpdateStatusUnregistrationRequest));
								
							}
						}
					}
					break;
				}
				case FLAG_REGISTER_48: {
					// The larger register only carries the week program locks here.
					partData = valueData;
					// WEEK_PROGRAM_CHANNEL_LOCKS
					tryConvertParameter(timestamp, changesStatusValues, channel, "WEEK_PROGRAM_CHANNEL_LOCKS",
							partData, channelIndex, nonAtomicNotification, notificationSettings);
					break;
				}
				case INPUT_STATUS_BINARY_GROUP: {
					// Each of the eight bits of byte 0 is the STATE of one channel. For example,
					// 0x05 with base channel 1 sets channels 1 and 3 to 1 and the others to 0.
					// Only input, key and access channel types are updated, and the rest are
					// logged at trace level.
					for (int i = 0; i < 8; i++) {
						if ((changesStatusValues.size() > 0) && (i != 0)) {
							DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, "event", requestID,BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
							vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							changesStatusValues.clear();
						}
						channelIndex = (byte) (statusData.getChannelIndex() + i);
						channel = device.getChannel(channelIndex);
						if (channel == null) {
							logger.trace("AP {}: Device {} send bit group status for non existing channel with index {}", accessPoint.getID(), device.getID(), channelIndex);
						} else if (channel.getChannelDescription()
								.getChannelTypeDescription().getChannelType() == ChannelType.MULTI_MODE_INPUT_TRANSMITTER
								|| channel.getChannelDescription()
										.getChannelTypeDescription().getChannelType() == ChannelType.KEY_TRANSCEIVER
								|| channel.getChannelDescription()
										.getChannelTypeDescription().getChannelType() == ChannelType.GENERIC_INPUT_TRANSMITER
								|| channel.getChannelDescription()
										.getChannelTypeDescription().getChannelType() == ChannelType.ACCESS_RECEIVER
								|| channel.getChannelDescription()
									.getChannelTypeDescription().getChannelType() == ChannelType.ACCESS_TRANSCEIVER) {
							// this is *not* a single value in little endian; it
							// is 8 bits.
							partData[0] = (byte) ((valueData[0] >> i) & 1);
							tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							logger.trace("AP {}: Device {} send bit group status for non existing channel with index {}", accessPoint.getID(), device.getID(), channelIndex);
						}
					}
					break;
				}
				case ILLUMINATION_WITH_FILTER: {
					try
					{
						// Four two-byte illumination values in the order current, lowest, highest
						// and average, each with its own exponent in the top two bits.
						for (int i = 0; i < 4; i++) {
							int exponent = (valueData[i * 2] >> 6) & 3;
							partData = ByteArrayUtils.readBytes(valueData, i * 2, 2);
							partData[0] &= 0x3F;
							int illuminationeAsInt = ByteArrayUtils.readInt(partData, 0, partData.length);

							String parameterName = "CURRENT_ILLUMINATION";
							String parameterStatusName = "CURRENT_ILLUMINATION_STATUS";
							switch (i) {
							case 0:
								parameterName = "CURRENT_ILLUMINATION";
								parameterStatusName = "CURRENT_ILLUMINATION_STATUS";
								break;
							case 1:
								parameterName = "LOWEST_ILLUMINATION";
								parameterStatusName = "LOWEST_ILLUMINATION_STATUS";
								break;
							case 2:
								parameterName = "HIGHEST_ILLUMINATION";
								parameterStatusName = "HIGHEST_ILLUMINATION_STATUS";
								break;
							case 3:
								parameterName = "AVERAGE_ILLUMINATION";
								parameterStatusName = "AVERAGE_ILLUMINATION_STATUS";
								break;
							default:
								break;
							}
							handleIlluminationStatus(timestamp, notificationSettings, nonAtomicNotification,
									changesStatusValues, channelIndex, channel, exponent, illuminationeAsInt, 
									parameterName, parameterStatusName);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				case LEVEL_GROUP: {
					// Four channels with two bytes each, a level byte at 2i and a profile byte at
					// 2i+1. STATE is only written for a known level.
					for (int i = 0; i < 4; i++) {
						if ((changesStatusValues.size() > 0) && (i != 0)) {
							DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, "event", requestID,BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
							vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							changesStatusValues.clear();
						}
						channelIndex = (byte) (statusData.getChannelIndex() + i);
						channel = device.getChannel(channelIndex);
						if (channel == null) {
							logger.debug(
									"AP {}: Device {} send level group status for invalid channel with index {}",
									accessPoint.getID(), device.getID(), channelIndex);
						} else {
							partData[0] = valueData[i * 2];
							handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
									channelIndex, channel, partData, "LEVEL_STATUS", "LEVEL");
							
							// level is ok => set state value:
							if (((partData[0] & 0xff) != 255)) {
								tryConvertParameter(timestamp, changesStatusValues, channel, "STATE", partData,
										channelIndex, nonAtomicNotification, notificationSettings);
							}
							
							handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
										channelIndex, channel, valueData[i * 2 + 1],
									true);
						}
					}
					break;
				}
				case ENUMERATION_VALUE_8BIT:
				{
					partData[0] = valueData[0];
					// handleEnumerationStatus can overwrite partData for universal light receivers
					// and leaves 0x00 in it, so the key-press check below then sees 0.
					handleEnumerationStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
								channelIndex, channel, partData);
					
					StateParameter stateParameter = channel.getStateParameter("ACCESS_POINT_KEYPRESS");
					
					// Only the first enumeration entry of a channel with ACCESS_POINT_KEYPRESS,
					// and only when not 255, is also published as a separate key-press
					// notification. This happens on every such frame, whether or not the value
					// changed.
					if (stateParameter != null && (partData[0] & 0xff) != 255 && statusDataTypeOccurence == 0) {

						tryConvertParameter(timestamp, changesStatusValues, channel, "ACCESS_POINT_KEYPRESS", partData,
								channelIndex, nonAtomicNotification, notificationSettings);	
						
						AccessPointKeyPressNotificationDTO keyPressNotification = new AccessPointKeyPressNotificationDTO(accessPoint.getID(), "event", -1, BackendNotificationType.ACCESS_POINT_KEYPRESS, partData[0]);
						vertx.eventBus().publish("backend.notification.hmip", keyPressNotification.toJson());	
											
					}
					break;
				}
				case ENUMERATION_GROUP_8BIT: {
					// Four channels, one enumeration byte each, flushed per channel just like the
					// binary group.
					for (int i = 0; i < 4; i++) {
						if ((changesStatusValues.size() > 0) && (i != 0)) {
							DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, "event", requestID,BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
							vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
							changesStatusValues.clear();
						}
						channelIndex = (byte) (statusData.getChannelIndex() + i);
						channel = device.getChannel(channelIndex);
						if (channel == null) {
							logger.debug(
									"AP {}: Device {} send enumeration group status for invalid channel with index {}",
									accessPoint.getID(), device.getID(), channelIndex);
						} else {
							partData[0] = valueData[i];
							handleEnumerationStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
										channelIndex, channel, partData);
						}
					}
					break;
				}
				case DOOR_STATUS_WITH_PROFILE: {
					// Bits 4 to 6 are the door state. The same byte carries the profile bits
					// without an activity state.
					partData[0] = (byte) ((valueData[0] >> 4) & 7);
					tryConvertParameter(timestamp, changesStatusValues, channel, "DOOR_STATE", partData, channelIndex,
							nonAtomicNotification, notificationSettings);
					// extract profile mode and profile index from BYTE 0:
					handleProfileInformation(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues,
								channelIndex, channel, valueData[0],
							false);
					break;
				}
				case CURRENT: {
					try
					{
						// The full value bytes are read as one number. 65535 means unknown and
						// stores null, while the 65534 overflow value is still converted.
						partData = valueData;
						
						if (ByteArrayUtils.readInt(partData, 0, partData.length) == 65535) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "CURRENT_STATUS",
									StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", null,
									channelIndex, nonAtomicNotification, notificationSettings);	
						} else if (ByteArrayUtils.readInt(partData, 0, partData.length) == 65534) { // overflow
							tryNotifyParameter(timestamp, changesStatusValues, channel, "CURRENT_STATUS",
									StateParameterStatus.OVERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", partData,
									channelIndex, nonAtomicNotification, notificationSettings);	
						} else
						{
							tryNotifyParameter(timestamp, changesStatusValues, channel, "CURRENT_STATUS",
									StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);							
							tryConvertParameter(timestamp, changesStatusValues, channel, "CURRENT", partData,
									channelIndex, nonAtomicNotification, notificationSettings);																				
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid current status data length", ex);
					}
					
					break;
				}
				case VOLTAGE: {
					try
					{
						// The value feeds both VOLTAGE and OPERATING_VOLTAGE with the same status,
						// so either parameter name works. 65535 means unknown, and 65534 is
						// replaced by {0xFF, 0xF0} before conversion.
						partData = valueData;
						
						int ut = ByteArrayUtils.readInt(partData, 0, partData.length);
						if (ut == 65535) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLTAGE_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", null,
									channelIndex, nonAtomicNotification, notificationSettings);
							
							tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", null,
									channelIndex, nonAtomicNotification, notificationSettings);
							
						} else if (ut == 65534) { // overflow
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLTAGE_STATUS", StateParameterStatus.OVERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							//Convert overflow value to a voltage
							partData = new byte[]{(byte)0xFF, (byte)0xF0};
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
							
							tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE_STATUS", StateParameterStatus.OVERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLTAGE_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLTAGE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
							
							tryNotifyParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "OPERATING_VOLTAGE", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid voltage status data length", ex);
					}
					
					break;
				}
				case FLOW: {
					// With empty value data the scratch byte stays 0 and is converted as a normal
					// flow. 255 means unknown and 254 stores the fixed overflow value 1.005.
					if (valueData != null && valueData.length > 0) {
						partData[0] = valueData[0];
					}
					if ((partData[0] & 0xff) == 255) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FLOW", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if ((partData[0] & 0xff) == 254) { // overflow
						tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW", 1.005,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "FLOW", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					break;
				}
				case FLOW_16_BIT: {
					try
					{
						if (valueData != null && valueData.length > 0) {
							partData = valueData;
						}
						// Masked to 16 bits. 32768 means unknown, 32769 stores 3275.0 and 32770
						// stores -3275.0. With empty value data the one-byte scratch array,
						// holding 0, is read instead.
						int flowAsUInt = ByteArrayUtils.readInt(partData, 0, partData.length) & 0xffff;
						
						if (flowAsUInt == 32768) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW_STATUS", StateParameterStatus.UNKNOWN.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "FLOW", null,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (flowAsUInt == 32769) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW_STATUS", StateParameterStatus.OVERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW", 3275.0,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else if (flowAsUInt == 32770) { 
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW_STATUS", StateParameterStatus.UNDERFLOW.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW", -3275.0,
									channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "FLOW_STATUS", StateParameterStatus.NORMAL.name(),
									channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "FLOW", partData,
									channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid voltage status data length", ex);
					}
					
					break;
				}
				case CODE_STATUS:
				{
					// CODE_STATE: upper 3 bits
					byte[] codeStateData = new byte[] {(byte)((valueData[0] & 0xFF) >> 5)};
					tryConvertParameter(timestamp, changesStatusValues, channel, "CODE_STATE", codeStateData,
							channelIndex, nonAtomicNotification, notificationSettings);
					
					// CODE_ID: lower 5 bits
					byte[] codeIdData = new byte[] {(byte)(valueData[0] & 0x1F)};
					tryConvertParameter(timestamp, changesStatusValues, channel, "CODE_ID", codeIdData,
							channelIndex, nonAtomicNotification, notificationSettings);
					
					break;
				}
				case PARTICULATE_MATTER:
				{
					int massConcentrationPM25 = 0;
					int numberConcentrationPM25 = 0;
					int massConcentrationPM10 = 0;
					int numberConcentrationPM10 = 0;
					int typicalParticleSize = 0;
					
					byte[] massConcentrationPM25AsByteArr = new byte[2];
					byte[] numberConcentrationPM25AsByteArr = new byte[2];
					byte[] massConcentrationPM10AsByteArr = new byte[2];
					byte[] numberConcentrationPM10AsByteArr = new byte[2];
					byte[] typicalParticleSizeAsByteArr = new byte[2];
					
					try
					{
						// Five two-byte values at offsets 0, 2, 4, 6 and 8. If reading fails, the
						// ints stay 0 and the arrays stay zero-filled, so those values are
						// reported as NORMAL.
						massConcentrationPM25 = ByteArrayUtils.readInt(valueData, 0, 2);
						numberConcentrationPM25 = ByteArrayUtils.readInt(valueData, 2, 2);
						massConcentrationPM10 = ByteArrayUtils.readInt(valueData, 4, 2);
						numberConcentrationPM10 = ByteArrayUtils.readInt(valueData, 6, 2);
						typicalParticleSize = ByteArrayUtils.readInt(valueData, 8, 2);
						
					}
					catch (InvalidParameterLengthException e) {
						e.printStackTrace();
					}
					try
					{
						massConcentrationPM25AsByteArr = ByteArrayUtils.readBytes(valueData, 0, 2);
						numberConcentrationPM25AsByteArr = ByteArrayUtils.readBytes(valueData, 2, 2);
						massConcentrationPM10AsByteArr = ByteArrayUtils.readBytes(valueData, 4, 2);
						numberConcentrationPM10AsByteArr = ByteArrayUtils.readBytes(valueData, 6, 2);
						typicalParticleSizeAsByteArr = ByteArrayUtils.readBytes(valueData, 8, 2);
						
					}
					catch (InvalidParameterLengthException e) {
						e.printStackTrace();
					}
					// raw values: 65534 = overflow, 65535 = unknown
					if (massConcentrationPM25 == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if (massConcentrationPM25 == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5", massConcentrationPM25AsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (numberConcentrationPM25 == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_2_5_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_2_5", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if (numberConcentrationPM25 == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_2_5_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_2_5", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_2_5_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_2_5", numberConcentrationPM25AsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (massConcentrationPM10 == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if(massConcentrationPM10 == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_STATUS", StateParameterStatus.UNKNOWN.name(),
							channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10", massConcentrationPM10AsByteArr, 
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (numberConcentrationPM10 == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_10_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_10", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if(numberConcentrationPM10 == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_10_STATUS", StateParameterStatus.UNKNOWN.name(),
							channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_10", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_10_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_10", numberConcentrationPM10AsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (typicalParticleSize == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "TYPICAL_PARTICLE_SIZE_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TYPICAL_PARTICLE_SIZE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if(typicalParticleSize == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "TYPICAL_PARTICLE_SIZE_STATUS", StateParameterStatus.UNKNOWN.name(),
							channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TYPICAL_PARTICLE_SIZE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "TYPICAL_PARTICLE_SIZE_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "TYPICAL_PARTICLE_SIZE", typicalParticleSizeAsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					break;
				}
				case ABSOLUTE_ANGLE:
				{
					int absoluteAngle = 0;
					
					byte[] absoluteAngleAsByteArr = new byte[1];
					
					try
					{
						// A one-byte angle, where 255 means invalid and stores null. If the read
						// fails, the angle stays 0 with a zero-filled array and is reported as
						// NORMAL.
						absoluteAngle = ByteArrayUtils.readInt(valueData, 0, 1);
						absoluteAngleAsByteArr = ByteArrayUtils.readBytes(valueData, 0, 1);
					}
					catch (InvalidParameterLengthException e) {
						e.printStackTrace();
					}
					
					// 255 means "not valid"
					if (absoluteAngle == 255) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "ABSOLUTE_ANGLE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ABSOLUTE_ANGLE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "ABSOLUTE_ANGLE_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "ABSOLUTE_ANGLE", absoluteAngleAsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					break;
				}
				case PARTICULATE_MATTER_EXTENDED:
				{					
					int massConcentrationPM1 = 0;
					int numberConcentrationPM1 = 0;
					int massConcentrationPM1_24h_average = 0;
					int massConcentrationPM25_24h_average = 0;
					int massConcentrationPM10_24h_average = 0;
					
					byte[] massConcentrationPM1AsByteArr = new byte[2];
					byte[] numberConcentrationPM1AsByteArr = new byte[2];
					byte[] massConcentrationPM1_24h_averageAsByteArr = new byte[2];
					byte[] massConcentrationPM25_24h_averageAsByteArr = new byte[2];
					byte[] massConcentrationPM10_24h_averageAsByteArr = new byte[2];
					
					try
					{
						// Same layout and marker values as the basic particulate entry: five
						// two-byte values with 65534 as overflow and 65535 as unknown, all stored
						// as null on a marker.
						massConcentrationPM1 = ByteArrayUtils.readInt(valueData, 0, 2);
						numberConcentrationPM1 = ByteArrayUtils.readInt(valueData, 2, 2);
						massConcentrationPM1_24h_average = ByteArrayUtils.readInt(valueData, 4, 2);
						massConcentrationPM25_24h_average = ByteArrayUtils.readInt(valueData, 6, 2);
						massConcentrationPM10_24h_average = ByteArrayUtils.readInt(valueData, 8, 2);						
					}
					catch (InvalidParameterLengthException e) {
						e.printStackTrace();
					}
					
					try
					{
						massConcentrationPM1AsByteArr = ByteArrayUtils.readBytes(valueData, 0, 2);
						numberConcentrationPM1AsByteArr = ByteArrayUtils.readBytes(valueData, 2, 2);
						massConcentrationPM1_24h_averageAsByteArr = ByteArrayUtils.readBytes(valueData, 4, 2);
						massConcentrationPM25_24h_averageAsByteArr = ByteArrayUtils.readBytes(valueData, 6, 2);
						massConcentrationPM10_24h_averageAsByteArr = ByteArrayUtils.readBytes(valueData, 8, 2);						
					}
					catch (InvalidParameterLengthException e) {
						e.printStackTrace();
					}
					
					// raw values: 65534 = overflow, 65535 = unknown
					if (massConcentrationPM1 == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if (massConcentrationPM1 == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1", null,
								channelIndex, nonAtomicNotification, notificationSettings);		
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1", massConcentrationPM1AsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (numberConcentrationPM1 == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_1_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_1", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if (numberConcentrationPM1 == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_1_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_1", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_1_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "NUMBER_CONCENTRATION_PM_1", numberConcentrationPM1AsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (massConcentrationPM1_24h_average == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_24H_AVERAGE_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_24H_AVERAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if (massConcentrationPM1_24h_average == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_24H_AVERAGE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_24H_AVERAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_24H_AVERAGE_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_1_24H_AVERAGE", massConcentrationPM1_24h_averageAsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (massConcentrationPM25_24h_average == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_24H_AVERAGE_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_24H_AVERAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if (massConcentrationPM25_24h_average == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_24H_AVERAGE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_24H_AVERAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_24H_AVERAGE_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_2_5_24H_AVERAGE", massConcentrationPM25_24h_averageAsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					if (massConcentrationPM10_24h_average == 65534) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_24H_AVERAGE_STATUS", StateParameterStatus.OVERFLOW.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_24H_AVERAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else if (massConcentrationPM10_24h_average == 65535) {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_24H_AVERAGE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_24H_AVERAGE", null,
								channelIndex, nonAtomicNotification, notificationSettings);
					} else {
						tryNotifyParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_24H_AVERAGE_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
						tryConvertParameter(timestamp, changesStatusValues, channel, "MASS_CONCENTRATION_PM_10_24H_AVERAGE", massConcentrationPM10_24h_averageAsByteArr,
								channelIndex, nonAtomicNotification, notificationSettings);
					}
					
					break;
				}
				case CONCENTRATION: {
					try
					{
						// Exponent in the top two bits and a 14-bit mantissa, scaled in
						// handleConcentrationStatus.
						int exponent = (valueData[0] >> 6) & 3;
						partData = ByteArrayUtils.readBytes(valueData, 0, 2);
						partData[0] &= 0x3F;
						int concentrationValue = ByteArrayUtils.readInt(partData, 0, partData.length);

						String parameterName = "CONCENTRATION";
						String parameterStatusName = "CONCENTRATION_STATUS";
						
						handleConcentrationStatus(timestamp, notificationSettings, nonAtomicNotification,
								changesStatusValues, channelIndex, channel, exponent, concentrationValue, 
								parameterName, parameterStatusName);
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				case VOC_NOX:
				{
					try
					{
						// Byte 0 is the volatile organic compounds index and byte 1 the nitrogen
						// oxide index, and 255 in either means unknown.
						int vocValue = ByteArrayUtils.readInt(valueData, 0, 1);
						partData = ByteArrayUtils.readBytes(valueData, 0, 1);
						
						if (vocValue == 255) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLATILE_ORGANIC_COMPOUNDS_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLATILE_ORGANIC_COMPOUNDS_INDEX", null,
								channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "VOLATILE_ORGANIC_COMPOUNDS_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "VOLATILE_ORGANIC_COMPOUNDS_INDEX", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						}
						
						int noxValue = ByteArrayUtils.readInt(valueData, 1, 1);
						partData = ByteArrayUtils.readBytes(valueData, 1, 1);
						
						if (noxValue == 255) {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "NITROGEN_OXIDE_STATUS", StateParameterStatus.UNKNOWN.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "NITROGEN_OXIDE_INDEX", null,
								channelIndex, nonAtomicNotification, notificationSettings);
						} else {
							tryNotifyParameter(timestamp, changesStatusValues, channel, "NITROGEN_OXIDE_STATUS", StateParameterStatus.NORMAL.name(),
								channelIndex, nonAtomicNotification, notificationSettings);
							tryConvertParameter(timestamp, changesStatusValues, channel, "NITROGEN_OXIDE_INDEX", partData,
								channelIndex, nonAtomicNotification, notificationSettings);
						}
					}
					catch (InvalidParameterLengthException ex)
					{
						logger.trace("Invalid illumination status data length", ex);
					}
					
					break;
				}
				default: {
					break;
				}
			}
		} // for each status data

		// Flushes the changes collected for the last channel of the frame, since the loop only
		// flushes when the channel changes.
		if (changesStatusValues.size() > 0) {
			DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, "event", requestID,BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}
		
		// Whenever atomic notifications are off, the transaction DTO is published, even if it
		// holds no parameters.
		if ( !notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
			vertx.eventBus().publish("backend.notification.hmip", nonAtomicNotification.toJson());
		}
	}





    private static void handleProfileInformation(long timestamp, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, byte channelIndex, IChannel channel, byte profileInformationByte, boolean hasActivityState) {
        // Bit 7 is PROCESS, bits 4 and 5 the ACTIVITY_STATE (only when the entry type has one),
        // and the low nibble the SECTION. For example, 0x93 gives PROCESS 1, ACTIVITY_STATE 1 and
        // SECTION 3.
        byte[] profileInformationPartData = new byte[1];
        profileInformationPartData[0] = (byte) ((profileInformationByte >> 7) & (byte) 0x01);
        tryConvertParameter(timestamp, changesStatusValues, channel, "PROCESS", profileInformationPartData, channelIndex, nonAtomicNotification, notificationSettings);

        if (hasActivityState) {
            profileInformationPartData[0] = (byte) ((profileInformationByte >> 4) & (byte) 0x03);
            tryConvertParameter(timestamp, changesStatusValues, channel, "ACTIVITY_STATE", profileInformationPartData, channelIndex, nonAtomicNotification, notificationSettings);
        }
        
        profileInformationPartData[0] = (byte) (profileInformationByte & (byte) 0x0f);
        // A section nibble of 0x0F means unknown and stores null.
        if (profileInformationPartData[0] == (byte) 0x0f)  {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "SECTION_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "SECTION", null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "SECTION_STATUS", StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "SECTION", profileInformationPartData, channelIndex, nonAtomicNotification, notificationSettings);
        }
    }

    private static void addBurstLimitWarningIfNeeded(long timestamp, IDevice device, Vertx vertx, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, int channelIndex, IChannel channel) {
        //add BURST_LIMIT_WARNING if necessary
        StateParameter burstLimitParameter = channel.getStateParameter("BURST_LIMIT_WARNING");
        // Only channels that define BURST_LIMIT_WARNING are affected. For permanent listeners the
        // warning is always false, and other devices consult the shared per-device burst history
        // when one exists.
        if (burstLimitParameter != null) {
            boolean warnLimitReached = false;
            if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER) {
                // Access the shared map
                LocalMap<String, ShareableBurstWarnHistory> burstWarnHistoryMap = vertx.sharedData().getLocalMap(ShareableBurstWarnHistory.MAP_NAME);

                // Check if history exists for this device and apply limit logic
                ShareableBurstWarnHistory history = burstWarnHistoryMap.get(device.getID());
                if (history != null) {
                    // The history's own limit check decides. Without a history entry for the
                    // device, the warning is false.
                    warnLimitReached = history.checkLimit();
                }
            }

            // Retrieve the existing parameter value
            IParameterValue value = channel.getParameterValue("BURST_LIMIT_WARNING");

            // Update the parameter value in the channel
            channel.setParameterValue("BURST_LIMIT_WARNING", timestamp, warnLimitReached);

            // Notify only if the value has changed or unchanged status notification is enabled
            if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
                value == null || !value.getValue().equals(warnLimitReached)) {

                // Add to the changed values if atomic notification is enabled or no transactional notification exists
                if (notificationSettings.isNotifyChannelStatusAtomicEnabled() ||
                    notificationSettings.isNotifyChannelStatusTransactionEnabled() && nonAtomicNotification == null) {
                    // Callers that pass a null DTO (the generic frame path and command frames) get
                    // the value in the map when transaction notifications are on, because they
                    // publish that map as a transaction notification too.
                    changesStatusValues.put("BURST_LIMIT_WARNING", warnLimitReached);
                }

                // Add to transactional notification DTO if transactional notification is enabled
                if (notificationSettings.isNotifyChannelStatusTransactionEnabled() &&
                    nonAtomicNotification != null) {
                    nonAtomicNotification.putDeviceParameter(channelIndex, "BURST_LIMIT_WARNING", warnLimitReached);
                }
            }
        }
    }

    private static void handleDatalessStatusFrame(ShareableHMIPAccessPoint accessPoint, IDevice device, Vertx vertx) {
        //find a channel that supports week programs, the status request is sent to that channel
        int weekprogrammChannelIndex = -1;
        // Picks the first non-blind-week-profile channel that defines WEEK_PROGRAM_CHANNEL_LOCKS,
        // and the status request is addressed to that channel.
        for (int i = 0; i < device.getChannelList().size(); i++) {
            IChannel tempChannel = device.getChannel(i);
            if (tempChannel != null && tempChannel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.BLIND_WEEK_PROFILE &&  tempChannel.getStateParameter("WEEK_PROGRAM_CHANNEL_LOCKS") != null) {
                weekprogrammChannelIndex = i;
                break;
            }
        }

        boolean sendStatusRequest = false;
        // Only a found index above 0 leads to a request. Requests are throttled to one per device
        // per 10 seconds: after one at t = 0 ms, a frame at 4000 ms is ignored and one at 10001 ms
        // sends again.
        if (weekprogrammChannelIndex > 0) {
            long now = System.currentTimeMillis();
            Long lastRequestTimeStamp = deviceStatusRequestTimestampMap.get(device.getID());
            if (lastRequestTimeStamp == null || lastRequestTimeStamp < now - 10000) {
                deviceStatusRequestTimestampMap.put(device.getID(), now);
                sendStatusRequest = true;
            }
        }
        if (sendStatusRequest) {
            logger.debug("AP {}: Request status of device {} channel {}, because empty status received", accessPoint.getID(), device.getID(), weekprogrammChannelIndex);
            // The DEVICE_VALUE_ASK for "REQUEST_STATUS" goes through the backend command address,
            // so it is queued like any other value request.
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPoint.getID(), device.getID(), weekprogrammChannelIndex, "REQUEST_STATUS", -1, BackendCommandType.DEVICE_VALUE_ASK);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
        }
    }

    private static void handleEnumerationStatus(long timestamp, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, byte channelIndex, IChannel channel, byte[] partData) {
        // COLOR is first set from the low nibble, or set to unknown for raw 255. It is then
        // written again below, and the second write decides.
        if ((partData[0] & 0xff) == 255) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_STATUS", StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
            byte[] simpleColorData = new byte[1];
            simpleColorData[0] = (byte) (partData[0] & (byte) 0x0f);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", simpleColorData, channelIndex, nonAtomicNotification, notificationSettings);
        }
        // The raw byte is also given to SOUNDFILE, and to EFFECT at the end, so the same handler
        // serves sound and light channels.
        tryConvertParameter(timestamp, changesStatusValues, channel, "SOUNDFILE", partData, channelIndex, nonAtomicNotification, notificationSettings);

        byte[] color = new byte[1];
        color[0] = (byte) (partData[0] & (byte) 0x0f);
        // A color nibble above 7 is treated as unknown. For example, raw 0x0A first converts color
        // 10 and then resets it to unknown.
        if (color[0] > (byte) 0x07) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", color, channelIndex, nonAtomicNotification, notificationSettings);
        }

        byte[] colorBehaviour = new byte[1];
        // The behaviour is kept in the high nibble, unshifted, so raw 0x32 gives COLOR 2 and
        // COLOR_BEHAVIOUR 0x30. Values above 0xA0 mean unknown.
        colorBehaviour[0] = (byte) (partData[0] & 0xf0);
        if ((colorBehaviour[0] & 0xff) > 0xA0) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_BEHAVIOUR_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_BEHAVIOUR", null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_BEHAVIOUR", colorBehaviour, channelIndex, nonAtomicNotification, notificationSettings);
        }

        tryConvertParameter(timestamp, changesStatusValues, channel, "EFFECT", partData, channelIndex, nonAtomicNotification, notificationSettings);

        // A universal light receiver in simple-color mode has no hue, saturation or color
        // temperature, so these are set to unknown. It writes into the caller's partData array,
        // which ends as 0x00.
        if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.UNIVERSAL_LIGHT_RECEIVER) {
            //set some default values for the remaining channel parameters
            tryNotifyParameter(timestamp, changesStatusValues, channel, "HUE_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "HUE", null, channelIndex, nonAtomicNotification, notificationSettings);
            partData[0] = (byte) 0xff;
            handleLevelStatus(timestamp, notificationSettings, nonAtomicNotification, changesStatusValues, channelIndex, channel, partData, "SATURATION_STATUS", "SATURATION");
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_TEMPERATURE", null, channelIndex, nonAtomicNotification, notificationSettings);

            partData[0] = (byte) 0x00;
            tryConvertParameter(timestamp, changesStatusValues, channel, "DIM2WARM_STATE", partData, channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "HUMAN_CENTRIC_LIGHT_STATE", partData, channelIndex, nonAtomicNotification, notificationSettings);
        }
    }

    private static void handleIlluminationStatus(long timestamp, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, byte channelIndex, IChannel channel, int exponent, int illuminationeAsInt, String parameterName, String parameterStatusName) {
        // The 14-bit markers are 0x3fff for unknown and 0x3ffe for overflow, and both store null.
        // Otherwise the mantissa is scaled by 10 to the exponent, for example 500 with exponent 1
        // gives 5000, and written as 4 bytes for the converter.
        if (illuminationeAsInt == 0x3fff) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, parameterStatusName, StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else if (illuminationeAsInt == 0x3ffe) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, parameterStatusName, StateParameterStatus.OVERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
            illuminationeAsInt = 16367001;
            ByteArrayUtils.getBytes(illuminationeAsInt, 4);
            tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            illuminationeAsInt = (int) (illuminationeAsInt * Math.pow(10, exponent));
            byte[] partData = ByteArrayUtils.getBytes(illuminationeAsInt, 4);
            tryNotifyParameter(timestamp, changesStatusValues, channel, parameterStatusName, StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, partData, channelIndex, nonAtomicNotification, notificationSettings);
        }
    }

    private static void handleLevelStatus(long timestamp, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, byte channelIndex, IChannel channel, byte[] partData, String levelStatusParameterName, String levelParameterName) {
        // One-byte level markers: 255 unknown (null), 254 overflow (1.005), 253 underflow (-0.05)
        // and 252 error (null). Every other byte is converted, so raw 200 maps to whatever the
        // parameter's converter defines.
        if ((partData[0] & 0xff) == 255) {
            //UNKNOWN
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else if ((partData[0] & 0xff) == 254) {
            //OVERFLOW
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.OVERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelParameterName, Double.valueOf(1.005), channelIndex, nonAtomicNotification, notificationSettings);
        } else if ((partData[0] & 0xff) == 253) {
            //UNDERFLOW
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.UNDERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelParameterName, Double.valueOf(-0.05), channelIndex, nonAtomicNotification, notificationSettings);
        } else if ((partData[0] & 0xff) == 252) {
            //ERROR
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.ERROR.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            //NORMAL
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, partData, channelIndex, nonAtomicNotification, notificationSettings);
        }
    }

    private static void handle16BitLevelStatus(long timestamp, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, byte channelIndex, IChannel channel, byte[] partData, String levelStatusParameterName, String levelParameterName) {
        // With a first byte of 0xFF, the second byte selects unknown (0xFF), overflow (0xFE,
        // 1.005), underflow (0xFD, -0.05), error (0xFC), INVALID (0x01), UNUSED (0x02) or error
        // for the rest. All of these except overflow and underflow store null.
        if ((partData[0] & 0xff) == 255 && (partData[1] & 0xff) == 255) {
            //UNKNOWN
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else if ((partData[0] & 0xff) == 255 && (partData[1] & 0xff) == 254) {
            //OVERFLOW
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.OVERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelParameterName, Double.valueOf(1.005), channelIndex, nonAtomicNotification, notificationSettings);
        } else if ((partData[0] & 0xff) == 255 && (partData[1] & 0xff) == 253) {
            //UNDERFLOW
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.UNDERFLOW.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelParameterName, Double.valueOf(-0.05), channelIndex, nonAtomicNotification, notificationSettings);
        } else if ((partData[0] & 0xff) == 255 && (partData[1] & 0xff) == 252) {
            //ERROR
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.ERROR.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else if ((partData[0] & 0xff) == 255) {
            if ((partData[1] & 0xff) == 1) {
                //INVALID
                tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.INVALID.name(), channelIndex, nonAtomicNotification, notificationSettings);
            } else if ((partData[1] & 0xff) == 2) {
                //UNUSED
                tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.UNUSED.name(), channelIndex, nonAtomicNotification, notificationSettings);
            } else {
                //ERROR
                tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.ERROR.name(), channelIndex, nonAtomicNotification, notificationSettings);
            }
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            //NORMAL
            tryNotifyParameter(timestamp, changesStatusValues, channel, levelStatusParameterName, StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
            // Any first byte other than 0xFF is a normal two-byte level for the converter.
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, partData, channelIndex, nonAtomicNotification, notificationSettings);
        }
    }





    private static void handleActualTemperatureStatus(long recvTimestamp, NotificationSettings notificationSettings,
                                                      DeviceChannelsValuesNotificationDTO nonAtomicNotification,
                                                      HashMap<String, Object> changesStatusValues, byte channel,
                                                      IChannel iChannel, byte[] physicalValue) {

        // The two-byte markers are 0x8000 for unknown (null), 0x8001 for overflow (3276.8) and
        // 0x8002 for underflow (-3276.8). Any other pair is converted by the parameter's
        // converter.
        if ((physicalValue[0] & 0xFF) == 0x80 && (physicalValue[1] & 0xFF) == 0) {
            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE_STATUS", StateParameterStatus.UNKNOWN.name(),
                    channel, nonAtomicNotification, notificationSettings);

            tryConvertParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE", null, channel,
                    nonAtomicNotification, notificationSettings);

        } else if ((physicalValue[0] & 0xFF) == 0x80 && (physicalValue[1] & 0xFF) == 1) {
            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE_STATUS", StateParameterStatus.OVERFLOW.name(),
                    channel, nonAtomicNotification, notificationSettings);

            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE", 3276.8d,
                    channel, nonAtomicNotification, notificationSettings);

        } else if ((physicalValue[0] & 0xFF) == 0x80 && (physicalValue[1] & 0xFF) == 2) {
            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE_STATUS", StateParameterStatus.UNDERFLOW.name(),
                    channel, nonAtomicNotification, notificationSettings);

            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE", -3276.8d,
                    channel, nonAtomicNotification, notificationSettings);
        } else {
            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE_STATUS", StateParameterStatus.NORMAL.name(),
                    channel, nonAtomicNotification, notificationSettings);

            tryConvertParameter(recvTimestamp, changesStatusValues, iChannel,
                    "ACTUAL_TEMPERATURE", physicalValue,
                    channel, nonAtomicNotification, notificationSettings);
        }
    }

    private static void handleStatusFromCommandFrame(ShareableHMIPAccessPoint accessPoint,
                                                     IHomeMaticIPFrame frame,
                                                     long recvTimestamp,
                                                     Vertx vertx,
                                                     IDevice device,
                                                     Integer receiveSignalStrength,
                                                     NotificationSettings notificationSettings) {
        // Conditional switch and level commands reach this method too, and all three are read
        // through the unconditional switch frame's accessors for the battery flag.
        UnconditionalSwitchCommandFrame ucsc = (UnconditionalSwitchCommandFrame)frame;

        // Only channel 0 is updated, with its battery, reachability, RSSI and
        // pending-configuration values. The command itself is published separately by
        // handleCentralDeviceCommand.
        int channelIndex = (byte)0x00;
        IChannel channel = device.getChannel(channelIndex);
        if (channel != null) {
            HashMap<String, Object> changesStatusValues = new HashMap<>();
            StateParameter stateParam;
            IParameterValue oldParamValue;

            stateParam = channel.getStateParameter("LOW_BAT");
            if (stateParam != null) {
                oldParamValue = channel.getParameterValue("LOW_BAT");
                // LOW_BAT is taken from the command frame's own flag, so battery state is kept
                // current even for devices that mostly send commands.
                channel.setParameterValue("LOW_BAT", recvTimestamp, ucsc.isLowBat());
                if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
                        oldParamValue == null || !oldParamValue.getValue().equals(ucsc.isLowBat())) {
                    changesStatusValues.put("LOW_BAT", ucsc.isLowBat());
                }
            }

            stateParam = channel.getStateParameter("UNREACH");
            if (stateParam != null) {
                oldParamValue = channel.getParameterValue("UNREACH");
                channel.setParameterValue("UNREACH", recvTimestamp, false);
                if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
                        oldParamValue == null || !oldParamValue.getValue().equals(false)) {
                    changesStatusValues.put("UNREACH", false);
                }
            }

            stateParam = channel.getStateParameter("RSSI_DEVICE");
            if (stateParam != null) {
                oldParamValue = channel.getParameterValue("RSSI_DEVICE");
                channel.setParameterValue("RSSI_DEVICE", recvTimestamp, receiveSignalStrength);
                if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
                        oldParamValue == null || !oldParamValue.getValue().equals(receiveSignalStrength)) {
                    changesStatusValues.put("RSSI_DEVICE", receiveSignalStrength);
                }
            }

            StateParameter stateParamConfigPending = channel.getStateParameter("CONFIG_PENDING");
            if (stateParamConfigPending != null) {
                boolean isConfigPending = device.isAnyConfigurationTransmissionPending();
                oldParamValue = channel.getParameterValue("CONFIG_PENDING");
                channel.setParameterValue("CONFIG_PENDING", recvTimestamp, isConfigPending);
                if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
                        oldParamValue == null || !oldParamValue.getValue().equals(isConfigPending)) {
                    changesStatusValues.put("CONFIG_PENDING", isConfigPending);
                }
            }

            // A null DTO is passed, so a burst-warning change goes into the map, which is
            // published in both notification styles below.
            addBurstLimitWarningIfNeeded(recvTimestamp, device, vertx, notificationSettings, null,
                    changesStatusValues, channelIndex, channel);

            if (changesStatusValues.size() > 0 && notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
                DeviceChannelValuesNotificationDTO dpn =
                        new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(),
                                channelIndex, "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA,
                                changesStatusValues);
                vertx.eventBus().publish("backend.notification.hmip", dpn.toJson());
            }

            if (changesStatusValues.size() > 0 && notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
                DeviceChannelsValuesNotificationDTO notification =
                        new DeviceChannelsValuesNotificationDTO(accessPoint.getID(),
                                device.getID(), channelIndex, "event", -1,
                                BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
            }
        }
    }

    private static void handleConcentrationStatus(long recvTimestamp, NotificationSettings notificationSettings,
                                                  DeviceChannelsValuesNotificationDTO nonAtomicNotification,
                                                  HashMap<String, Object> changesStatusValues, byte channel,
                                                  IChannel iChannel, int exponent, int concentrationValue,
                                                  String parameterName, String parameterStatusName) {
        // 16383 means unknown and 16382 means overflow, and both store null. Otherwise the value
        // is multiplied by 10 to the exponent, for example 250 with exponent 2 gives 25000, and
        // the compound assignment narrows the result back to int.
        if (concentrationValue == 16383) {
            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    parameterStatusName, StateParameterStatus.UNKNOWN.name(),
                    channel, nonAtomicNotification, notificationSettings);

            tryConvertParameter(recvTimestamp, changesStatusValues, iChannel,
                    parameterName, null, channel,
                    nonAtomicNotification, notificationSettings);
        } else if (concentrationValue == 16382) {
            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    parameterStatusName, StateParameterStatus.OVERFLOW.name(),
                    channel, nonAtomicNotification, notificationSettings);
            tryConvertParameter(recvTimestamp, changesStatusValues, iChannel,
                    parameterName, null, channel,
                    nonAtomicNotification, notificationSettings);
        } else {
            concentrationValue *= Math.pow(10, exponent);
            byte[] physicalValue = ByteArrayUtils.getBytes(concentrationValue, 4);

            tryNotifyParameter(recvTimestamp, changesStatusValues, iChannel,
                    parameterStatusName, StateParameterStatus.NORMAL.name(),
                    channel, nonAtomicNotification, notificationSettings);

            tryConvertParameter(recvTimestamp, changesStatusValues, iChannel,
                    parameterName, physicalValue, channel,
                    nonAtomicNotification, notificationSettings);
        }
    }

    private static boolean containsStatusType(StatusFrame statusFrame, StatusDataType type) {
        // A linear scan of every status entry in the frame. It is used so a PERIOD entry anywhere
        // in the frame changes how the heating set point is stored.
        for (StatusData statusData : statusFrame.getStatusData()) {
            if (statusData.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static void tryConvertParameter(long recvTimestamp,
                                            Map<String, Object> changesStatusValues,
                                            IChannel channel,
                                            String stateParamName,
                                            byte[] physicalValue,
                                            int channelIndex,
                                            DeviceChannelsValuesNotificationDTO nonAtomicNotification,
                                            NotificationSettings notificationSettings) {
        // Does nothing when the channel does not define the parameter. Callers rely on this to try
        // many parameter names against one entry.
        StateParameter stateParam = channel.getStateParameter(stateParamName);
        if (stateParam != null) {
            try {
                // A null physical value always stores null and always reports it, whatever the
                // unchanged-value setting, unlike the non-null path below.
                if (physicalValue == null) {
                    channel.setParameterValue(stateParamName, recvTimestamp, null);
                    if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
                        changesStatusValues.put(stateParamName, null);
                    }
                    if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
                        nonAtomicNotification.putDeviceParameter(channelIndex, stateParamName, null);
                    }
                } else {
                    IParameterValue oldParamValue = channel.getParameterValue(stateParamName);
                    // The parameter's own type converter turns the raw bytes into a logical value.
                    // A null result stores nothing, and a ConversionException is swallowed with a
                    // trace, so one bad parameter does not stop the entry.
                    Object logicalValue = stateParam.getTypeConverter().convertPhysicalToLogical(physicalValue);
                    if (logicalValue != null) {
                        channel.setParameterValue(stateParamName, recvTimestamp, logicalValue);
                        // A value is reported when unchanged values must be reported, when there
                        // was no previous value or it was null, or when it differs. For example,
                        // LEVEL going from 0.5 to 0.5 is stored again but not reported.
                        if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
                                oldParamValue == null || oldParamValue.getValue() == null ||
                                !(oldParamValue.getValue().equals(logicalValue))) {
                            if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
                                changesStatusValues.put(stateParamName, logicalValue);
                            }
                            if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
                                nonAtomicNotification.putDeviceParameter(channelIndex, stateParamName, logicalValue);
                            }
                        }
                    }
                }
            } catch (ConversionException ce) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Value conversion failed.", ce);
                }
            }
        }
    }

    private static void tryNotifyParameter(long recvTimestamp,
                                           Map<String, Object> changesStatusValues,
                                           IChannel channel,
                                           String stateParamName,
                                           Object logicalValue,
                                           int channelIndex,
                                           DeviceChannelsValuesNotificationDTO nonAtomicNotification,
                                           NotificationSettings notificationSettings) {
        // Like tryConvertParameter, but for values that are already logical, such as status names
        // or fixed overflow numbers. A null value is stored without being reported.
        StateParameter stateParam = channel.getStateParameter(stateParamName);
        if (stateParam != null) {
            if (logicalValue == null) {
                channel.setParameterValue(stateParamName, recvTimestamp, null);
            } else {
                IParameterValue oldParamValue = channel.getParameterValue(stateParamName);
                channel.setParameterValue(stateParamName, recvTimestamp, logicalValue);
                if (notificationSettings.isNotifyUnchangedStatusEnabled() ||
                        oldParamValue == null || oldParamValue.getValue() == null ||
                        !(oldParamValue.getValue().equals(logicalValue))) {
                    if (notificationSettings.isNotifyChannelStatusAtomicEnabled()) {
                        changesStatusValues.put(stateParamName, logicalValue);
                    }
                    if (notificationSettings.isNotifyChannelStatusTransactionEnabled()) {
                        nonAtomicNotification.putDeviceParameter(channelIndex, stateParamName, logicalValue);
                    }
                }
            }
        }
    }

    private static void handleCentralDeviceCommand(Vertx vertx, IAccessPoint accessPoint, IDevice device,
                                                   IHomeMaticIPFrame frame, boolean duplicate) {
        // These are the parameter names used in the central-command notification.
        String EVENT_COUNTER = "EVENT_COUNTER";
        String DECISION_VALUE = "DECISION_VALUE";
        String LEVEL = "LEVEL";
        Byte currentKeyStroke = null;

        CentralDeviceCommandNotificationDTO centralLinkMessage = new CentralDeviceCommandNotificationDTO();
        centralLinkMessage.setAccessPointId(accessPoint.getID());
        centralLinkMessage.setDeviceId(device.getID());

        // The sequence number is masked to 0 to 255 and the response flag copied, so subscribers
        // can tell repeats apart and know whether the device waits for an answer.
        centralLinkMessage.setApplicationSequenceNumber(((ApplicationHeader)frame.getHeader()).getApplicationSequencenumber() & 0xFF);
        centralLinkMessage.setApplicationResponseRequested(((ApplicationHeader)frame.getHeader()).isApplicationResponseRequested());

        switch (frame.getFrameType()) {
            case HMIP_APP_DIRECT_EXECUTION_COMMAND:
                DirectExecutionCommandFrame decf = (DirectExecutionCommandFrame) frame;
                centralLinkMessage.setChannelIndex(decf.getChannelNumber());
                centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.DIRECT_EXECUTION_COMMAND);
                break;
            case HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND:
                UnconditionalSwitchCommandFrame ufcf = (UnconditionalSwitchCommandFrame) frame;
                centralLinkMessage.setChannelIndex(ufcf.getChannelNumber());

                // Long presses record the keystroke counter, which drives the start and stop
                // tracking below. Short presses only carry the counter as EVENT_COUNTER.
                if (ufcf.isLongPress()) {
                    centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS);
                    currentKeyStroke = ufcf.getKeystrokeCounter();
                }
                else {
                    centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.UNCONDITIONAL_SWITCH_COMMAND_SHORT_PRESS);
                }

                centralLinkMessage.putDeviceParameter(EVENT_COUNTER, ufcf.getKeystrokeCounter() & 0xFF);
                break;
            case HMIP_APP_CONDITIONAL_SWITCH_COMMAND:
                ConditionalSwitchCommandFrame cfcf = (ConditionalSwitchCommandFrame) frame;
                centralLinkMessage.setChannelIndex(cfcf.getChannelNumber());
                if (cfcf.isLongPress()) {
                    centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.CONDITIONAL_SWITCH_COMMAND_LONG_PRESS);
                    currentKeyStroke = cfcf.getKeystrokeCounter();
                }
                else {
                    centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.CONDITIONAL_SWITCH_COMMAND_SHORT_PRESS);
                }

                centralLinkMessage.putDeviceParameter(EVENT_COUNTER, cfcf.getKeystrokeCounter() & 0xFF);
                centralLinkMessage.putDeviceParameter(DECISION_VALUE, cfcf.getDecisionValue() & 0xFF);
                break;
            case HMIP_APP_LEVEL_COMMAND:
                LevelCommandFrame lcf = (LevelCommandFrame) frame;
                centralLinkMessage.setChannelIndex(lcf.getChannelNumber());

                if (lcf.isLongPress()) {
                    centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.LEVEL_COMMAND_LONG_PRESS);
                    currentKeyStroke = lcf.getKeystrokeCounter();
                }
                else {
                    centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.LEVEL_COMMAND_SHORT_PRESS);
                }

                centralLinkMessage.putDeviceParameter(EVENT_COUNTER, lcf.getKeystrokeCounter() & 0xFF);
                centralLinkMessage.putDeviceParameter(LEVEL, lcf.getLevel() & 0xFF);
                break;

            default:
                // Any other frame type is published as UNKNOWN, and no long-press tracking runs
                // for it.
                centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.UNKNOWN);
                break;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("AP {}: Central device command received: {}", accessPoint.getID(), centralLinkMessage.toString());
        }
        // Duplicates go to a separate address so subscribers can answer repeats without acting
        // twice. The long-press tracking below still runs for them.
        if (duplicate) {
            vertx.eventBus().publish("central.device.command.subsystems.duplicate", centralLinkMessage.toJson());
        } else {
            vertx.eventBus().publish("central.device.command.subsystems", centralLinkMessage.toJson());
        }

        // A long press repeats frames with the same keystroke counter while the key is held. A new
        // counter starts a press. A repeat that requests an answer ends it at once, and other
        // repeats re-arm a 550 ms timer that ends it when they stop.
        if (centralLinkMessage.getCentralDeviceCommandType() == CentralDeviceCommandType.CONDITIONAL_SWITCH_COMMAND_LONG_PRESS ||
                centralLinkMessage.getCentralDeviceCommandType() == CentralDeviceCommandType.LEVEL_COMMAND_LONG_PRESS ||
                centralLinkMessage.getCentralDeviceCommandType() == CentralDeviceCommandType.UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS) {
            // The key is the device ID with the channel index appended, as a string.
            String deviceChannelKey = centralLinkMessage.getDeviceId() + centralLinkMessage.getChannelIndex();
            Byte lastKeyStroke = deviceKeystrokeMap.get(deviceChannelKey);

            if (currentKeyStroke != null) {
                if (lastKeyStroke != null) {
                    if (lastKeyStroke == currentKeyStroke) {
                        if (((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested()) {
                            sendLongPressStopEvent(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage);
                        } else {
                            Byte lastStopKeyStroke = deviceStopEventMap.get(deviceChannelKey);
                            // Once a stop was sent for this counter, later repeats with the same
                            // counter do not start a new timer, so a late frame cannot produce a
                            // second stop.
                            if (lastStopKeyStroke == null || lastStopKeyStroke != currentKeyStroke) {
                                restartLongpressTimeoutTimer(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage);
                            }
                        }
                    } else {
                        // start already received. new keystroke --> send start
                        sendLongPressStartEvent(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage);
                    }
                } else {
                    sendLongPressStartEvent(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage);
                }
            }
        }
    }






	private static void sendLongPressStartEvent(final Vertx vertx, final String deviceChannelKey, final Byte currentKeyStroke, final CentralDeviceCommandNotificationDTO centralLinkMessage) {
		// Records the counter first, so a repeat of the same press is recognized, then publishes
		// LONG_PRESS_START. The DTO's type is changed in place after the original command was
		// already published.
		deviceKeystrokeMap.put(deviceChannelKey, currentKeyStroke);
		centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.LONG_PRESS_START);
		vertx.eventBus().publish("central.device.command.subsystems", centralLinkMessage.toJson());
		restartLongpressTimeoutTimer(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage);
	}

	private static void sendLongPressStopEvent(final Vertx vertx, final String deviceChannelKey, final Byte currentKeyStroke, final CentralDeviceCommandNotificationDTO centralLinkMessage) {
		// Publishes LONG_PRESS_STOP and remembers the counter as stopped. The pending timer is
		// cancelled, so a stop sent because of a response request is not followed by a second stop
		// from the timer.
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
		// Any earlier timer for this key is cancelled, so at most one runs per device and channel.
		// The new 550 ms timer sends the stop using the DTO and counter captured now.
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

		// Device info and statistics reports are decoded through the service description. EMC data
		// and test state or result are forwarded as raw payload, and other service types are
		// ignored.
		switch (serviceFrame.getServiceType()) {
		case REPORT_DEVICE_INFO:
		case REPORT_STATISTICS:
			reportValues = extractServiceFrameData(serviceFrame, device, accessPoint.getID());
			// The decoded values are published as service response data with caller "event" and
			// request ID -1, since the report was not requested by a backend call.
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
		// Only parameters whose list number equals the service type value belong to this report.
		for (ConfigurationParameter parameter : serviceDesription.getParameters()) {
			if (parameter.getListNumber() != serviceFrame.getServiceType().getValue()) {
				/* the parameter does not hit the corresponding report */
				continue;
			}
			final ITypeConverter converter = parameter.getTypeConverter();
			// The byte count is the byte length, plus one if the value has any bit length or bit
			// offset, plus one more if bits cross into the next byte. For example, bit offset 6
			// and bit length 4 with byte length 0 read 2 bytes.
			int numberOfBytes = parameter.getLengthByte();
			if ((parameter.getLengthBit() != 0) || (parameter.getIndexBit() != 0)) {
				/* a bit part needs one more byte */
				numberOfBytes++;
			}
			if (((parameter.getLengthBit() + parameter.getIndexBit()) > 8)) {
				/* the bits spill over into the next byte */
				numberOfBytes++;
			}
			// Each parameter is read, shifted into place and converted separately, and one that
			// fails is logged and left out without stopping the rest.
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

		// The version is packed as major, minor and patch bytes, so 1.4.2 becomes 0x010402 and
		// compares with the device's stored available version.
		final int availableVersion = otauFrame.getFirmwareVersionMajor() << 16 | otauFrame.getFirmwareVersionMinor() << 8 | otauFrame.getFirmwareVersionPatch();
		// The old values are captured first, because VersionChecker may update the device's
		// available version and update states.
		int oldAvailableVersion = device.getAvailableFirmwareVersion();
		HMIPDeviceFirmwareUpdateState oldUpdateState = device.getUpdateState();
		HMIPDeviceFirmwareLiveUpdateState oldLiveUpdateState = device.getLiveUpdateState();
		HMIPDeviceFirmwareLiveUpdateState oldLiveServerUpdateState = device.getLiveServerUpdateState();

		boolean dirty = VersionChecker.checkAndUpdateLiveServerUpdateState(device, availableVersion);
		// Only when the checker changed something is a state-change notification published and the
		// device saved. The persistence request is sent without waiting for its reply.
		if (dirty) {
			vertx.eventBus().publish("backend.notification.hmip", new DeviceUpdateStateNotificationDTO(device.getAccessPoint().getID(), device.getID(), "event", -1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, device.getUpdateState().name(), device.getLiveUpdateState().name(), device.getLiveServerUpdateState().name()).toJson());
			logger.debug("SYSTEM: Device {} - update state changed. Old states: Background {} Live {} Server {} Version {}", device.getID(), oldUpdateState, oldLiveUpdateState, oldLiveServerUpdateState, oldAvailableVersion);
			logger.debug("SYSTEM: Device {} - update state changed. New states: Background {} Live {} Server {} Version {}", device.getID(), device.getUpdateState(), device.getLiveUpdateState(), device.getLiveServerUpdateState(), device.getAvailableFirmwareVersion());
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
			vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
		}

		// Device types that support live server updates also get a version event with old and new
		// version and live-server state, sent whether or not anything changed.
		if (device.getDeviceType().isLiveServerUpdateable()) {

			AccessPointReportAvailableVersionEvent event = new AccessPointReportAvailableVersionEvent(accessPoint.getID(), device.getID(), oldAvailableVersion, availableVersion, oldLiveServerUpdateState, device.getLiveServerUpdateState());
			vertx.eventBus().publish("/rfd/access.point/report/version/event", JsonObject.mapFrom(event));
		}
	}

	private static void handleOemContainerFrame(final ShareableHMIPAccessPoint accessPoint, final long timestamp, final IDevice device, final OemContainerFrame oemContainerFrame, final Vertx vertx) {
		// OEM container payloads are not interpreted here and are forwarded unchanged as an
		// OEM_CONTAINER_EVENT.
		DeviceRawApplicationFrameNotificationDTO notificationDTO = new DeviceRawApplicationFrameNotificationDTO(accessPoint.getID(), device.getID(), BackendNotificationType.OEM_CONTAINER_EVENT);
		notificationDTO.setApplicationFramePayloadRaw(oemContainerFrame.getOemData());
		vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
	}

	private static void handleReportConfigurationChangeFrame(final ShareableHMIPAccessPoint accessPoint, final IDevice device, final ReportConfigurationChangeFrame reportConfigurationChangeFrame, final Vertx vertx) throws InvalidParameterLengthException {
		// A random request ID tags the transaction this report starts.
		final int requestId = new SecureRandom().nextInt();
		final int channelIndex = reportConfigurationChangeFrame.getChannelNumber();
		final byte[] linkPartnerAddressRaw = reportConfigurationChangeFrame.getLinkPartnerAddress().getAddress();
		final int parameterListNumber = reportConfigurationChangeFrame.getParameterListNumber();
		// A link partner address that reads as 0 means the channel's own parameter list changed,
		// so a channel configuration read is started. Otherwise the link configuration for that
		// partner address and channel is read.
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
		// Returns true only when STATE uses a string-enum converter whose enum strings include
		// UNKNOWN. A null channel, a missing STATE parameter or another converter type all give
		// false.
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
