package de.eq3.cbcs.server.core.framehandling;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.StateParameterStatus;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ConditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.LevelCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusData;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.UnconditionalSwitchCommandFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import io.vertx.core.Vertx;
import java.util.HashMap;
import java.util.Map;

public class HMIPApplicationHandler {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

    /**
     * Temporary storage for keystrokes of received long-press events per device/channel
     */
    private static final Map<String, Byte> deviceKeystrokeMap = new HashMap<>();

    /**
     * Temporary storage for keystrokes of received stop events per device/channel
     */
    private static final Map<String, Byte> deviceStopEventMap = new HashMap<>();

    private static void handleActualTemperatureStatus(long recvTimestamp, NotificationSettings notificationSettings,
                                                      DeviceChannelsValuesNotificationDTO nonAtomicNotification,
                                                      HashMap<String, Object> changesStatusValues, byte channel,
                                                      IChannel iChannel, byte[] physicalValue) {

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
        UnconditionalSwitchCommandFrame ucsc = (UnconditionalSwitchCommandFrame)frame;

        int channelIndex = (byte)0x00;
        IChannel channel = device.getChannel(channelIndex);
        if (channel != null) {
            HashMap<String, Object> changesStatusValues = new HashMap<>();
            StateParameter stateParam;
            IParameterValue oldParamValue;

            stateParam = channel.getStateParameter("LOW_BAT");
            if (stateParam != null) {
                oldParamValue = channel.getParameterValue("LOW_BAT");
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
        StateParameter stateParam = channel.getStateParameter(stateParamName);
        if (stateParam != null) {
            try {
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
                    Object logicalValue = stateParam.getTypeConverter().convertPhysicalToLogical(physicalValue);
                    if (logicalValue != null) {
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
        String EVENT_COUNTER = "EVENT_COUNTER";
        String DECISION_VALUE = "DECISION_VALUE";
        String LEVEL = "LEVEL";
        Byte currentKeyStroke = null;

        CentralDeviceCommandNotificationDTO centralLinkMessage = new CentralDeviceCommandNotificationDTO();
        centralLinkMessage.setAccessPointId(accessPoint.getID());
        centralLinkMessage.setDeviceId(device.getID());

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
                centralLinkMessage.setCentralDeviceCommandType(CentralDeviceCommandType.UNKNOWN);
                break;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("AP {}: Central device command received: {}", accessPoint.getID(), centralLinkMessage.toString());
        }
        if (duplicate) {
            vertx.eventBus().publish("central.device.command.subsystems.duplicate", centralLinkMessage.toJson());
        } else {
            vertx.eventBus().publish("central.device.command.subsystems", centralLinkMessage.toJson());
        }

        if (centralLinkMessage.getCentralDeviceCommandType() == CentralDeviceCommandType.CONDITIONAL_SWITCH_COMMAND_LONG_PRESS ||
                centralLinkMessage.getCentralDeviceCommandType() == CentralDeviceCommandType.LEVEL_COMMAND_LONG_PRESS ||
                centralLinkMessage.getCentralDeviceCommandType() == CentralDeviceCommandType.UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS) {
            String deviceChannelKey = centralLinkMessage.getDeviceId() + centralLinkMessage.getChannelIndex();
            Byte lastKeyStroke = deviceKeystrokeMap.get(deviceChannelKey);

            if (currentKeyStroke != null) {
                if (lastKeyStroke != null) {
                    if (lastKeyStroke == currentKeyStroke) {
                        if (((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested()) {
                            sendLongPressStopEvent(vertx, deviceChannelKey, currentKeyStroke, centralLinkMessage);
                        } else {
                            Byte lastStopKeyStroke = deviceStopEventMap.get(deviceChannelKey);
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

}
