package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.StateParameterStatus;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.ShareableBurstWarnHistory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HMIPApplicationHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);
    private static final Map<String, Long> deviceStatusRequestTimestampMap = new ConcurrentHashMap<>();

    private static void handleProfileInformation(long timestamp, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, byte channelIndex, IChannel channel, byte profileInformationByte, boolean hasActivityState) {
        byte[] profileInformationPartData = new byte[1];
        profileInformationPartData[0] = (byte) ((profileInformationByte >> 7) & (byte) 0x01);
        tryConvertParameter(timestamp, changesStatusValues, channel, "PROCESS", profileInformationPartData, channelIndex, nonAtomicNotification, notificationSettings);

        if (hasActivityState) {
            profileInformationPartData[0] = (byte) ((profileInformationByte >> 4) & (byte) 0x03);
            tryConvertParameter(timestamp, changesStatusValues, channel, "ACTIVITY_STATE", profileInformationPartData, channelIndex, nonAtomicNotification, notificationSettings);
        }
        
        profileInformationPartData[0] = (byte) (profileInformationByte & (byte) 0x0f);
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
        if (burstLimitParameter != null) {
            boolean warnLimitReached = false;
            if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER) {
                // Access the shared map
                LocalMap<String, ShareableBurstWarnHistory> burstWarnHistoryMap = vertx.sharedData().getLocalMap(ShareableBurstWarnHistory.MAP_NAME);

                // Check if history exists for this device and apply limit logic
                ShareableBurstWarnHistory history = burstWarnHistoryMap.get(device.getID());
                if (history != null) {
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
        for (int i = 0; i < device.getChannelList().size(); i++) {
            IChannel tempChannel = device.getChannel(i);
            if (tempChannel != null && tempChannel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.BLIND_WEEK_PROFILE &&  tempChannel.getStateParameter("WEEK_PROGRAM_CHANNEL_LOCKS") != null) {
                weekprogrammChannelIndex = i;
                break;
            }
        }

        boolean sendStatusRequest = false;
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
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(accessPoint.getID(), device.getID(), weekprogrammChannelIndex, "REQUEST_STATUS", -1, BackendCommandType.DEVICE_VALUE_ASK);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
        }
    }

    private static void handleEnumerationStatus(long timestamp, NotificationSettings notificationSettings, DeviceChannelsValuesNotificationDTO nonAtomicNotification, HashMap<String, Object> changesStatusValues, byte channelIndex, IChannel channel, byte[] partData) {
        if ((partData[0] & 0xff) == 255) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_STATUS", StateParameterStatus.NORMAL.name(), channelIndex, nonAtomicNotification, notificationSettings);
            byte[] simpleColorData = new byte[1];
            simpleColorData[0] = (byte) (partData[0] & (byte) 0x0f);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", simpleColorData, channelIndex, nonAtomicNotification, notificationSettings);
        }
        tryConvertParameter(timestamp, changesStatusValues, channel, "SOUNDFILE", partData, channelIndex, nonAtomicNotification, notificationSettings);

        byte[] color = new byte[1];
        color[0] = (byte) (partData[0] & (byte) 0x0f);
        if (color[0] > (byte) 0x07) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR", color, channelIndex, nonAtomicNotification, notificationSettings);
        }

        byte[] colorBehaviour = new byte[1];
        colorBehaviour[0] = (byte) (partData[0] & 0xf0);
        if ((colorBehaviour[0] & 0xff) > 0xA0) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, "COLOR_BEHAVIOUR_STATUS", StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_BEHAVIOUR", null, channelIndex, nonAtomicNotification, notificationSettings);
        } else {
            tryConvertParameter(timestamp, changesStatusValues, channel, "COLOR_BEHAVIOUR", colorBehaviour, channelIndex, nonAtomicNotification, notificationSettings);
        }

        tryConvertParameter(timestamp, changesStatusValues, channel, "EFFECT", partData, channelIndex, nonAtomicNotification, notificationSettings);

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
        if (illuminationeAsInt == (int) 0x3fff) {
            tryNotifyParameter(timestamp, changesStatusValues, channel, parameterStatusName, StateParameterStatus.UNKNOWN.name(), channelIndex, nonAtomicNotification, notificationSettings);
            tryConvertParameter(timestamp, changesStatusValues, channel, parameterName, null, channelIndex, nonAtomicNotification, notificationSettings);
        } else if (illuminationeAsInt == (int) 0x3ffe) {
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
            tryConvertParameter(timestamp, changesStatusValues, channel, levelParameterName, partData, channelIndex, nonAtomicNotification, notificationSettings);
        }
    }
}
