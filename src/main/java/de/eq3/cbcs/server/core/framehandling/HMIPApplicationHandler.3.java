package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.DirectExecutionCommandFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.application.UnconditionalSwitchCommandFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.SGTIN;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.task.protocol.ApplicationTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

public class HMIPApplicationHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationHandler.class);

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

        final ApplicationHeader header = (ApplicationHeader) frame.getHeader();

        if (HMIPApplicationFrameDuplicationChecker.isFrameDuplicated(vertx, tmpAccessPoint.getID(), ListenerMode.PERMANENT_LISTENER, header, frame, timestamp)) {
            logger.debug("AP {}: Device {} HM /IP Frame duplicated: {} {}", accessPoint.getID(), tmpAccessPoint.getID(), header.getApplicationSequencenumber() & 0xFF, frame.getFrameType());
            return;
        }

        // get the type of the device that has sent the message from its sgtin
        final SGTIN sgtin = new SGTIN(ByteArrayUtils.getBytes(tmpAccessPoint.getID()));
        final int manufacturerCode = 1;
        final int manufacturerDeviceType = sgtin.getItemReference() + 0xff;
        final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
        final ShareableDeviceTypeList deviceTypes = deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, manufacturerDeviceType));

        if (deviceTypes == null) {
            logger.trace("AP {}: No device description found for manufacturer code: {} device type {} sgtin {}", accessPoint.getID(), manufacturerCode, manufacturerDeviceType, tmpAccessPoint.getID());
            return;
        }

        final DeviceType deviceType = deviceTypes.getDeviceTypeByVersion(0x00010000);

        if (deviceType == null) {
            logger.trace("AP {}: No device description found for manufacturer code: {} device type {} sgtin {}", accessPoint.getID(), manufacturerCode, manufacturerDeviceType, tmpAccessPoint.getID());
            return;
        }
        final ShareableHMIPDevice device = new ShareableHMIPDevice(tmpAccessPoint.getID(), (HMIPDeviceDescription) deviceType.getDeviceDescription(), tmpAccessPoint.getAddress(), deviceType);

        switch (frame.getFrameType()) {
            case HMIP_APP_STATUS:
                final StatusFrame statusFrame = (StatusFrame) frame;
                if (statusFrame.isPiggybackAppACK()) {
                    TransactionManagement.processTaskResponse(vertx, accessPoint.getID(), new ApplicationTaskResponse(rawFrameData));
                }
                Integer rssiDevice = -1;
                handleStatusFrame(accessPoint, timestamp, device, statusFrame, vertx, rssiDevice, notificationSettings);

                break;
            case HMIP_APP_SERVICE:
                final ServiceFrame serviceFrame = (ServiceFrame) frame;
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
        if (ServiceProperties.getBool("Zone.Activation.Answer.From.Backend", false) && frame.getFrameType().equals(HomeMaticIPFrameType.HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND)) {
            final UnconditionalSwitchCommandFrame unconditionalSwitchCommandFrame = (UnconditionalSwitchCommandFrame) frame;
            final IChannel channel = device.getChannel(unconditionalSwitchCommandFrame.getChannelNumber());
            final String targetAddress = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());

            if ((targetAddress.equals(accessPoint.getAddress()) || isCentralLinkTarget(frame, targetAddress, device)) && (isKeyOrInputChannel(channel) || isCodeInputDevice(device)))
                return true;
        }

        return false;
    }

    private static boolean isKeyOrInputChannel(IChannel channel) {
        return channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.KEY_TRANSCEIVER || channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.MULTI_MODE_INPUT_TRANSMITTER;
    }

    private static boolean isCodeInputDevice(IDevice device) {
        return device.getDeviceType().getId() == 441 || device.getDeviceType().getId() == 430;
    }

    private static boolean isCentralLinkTarget(IHomeMaticIPFrame frame, String targetAddress, IDevice device) {
        if (targetAddress.startsWith("F") || targetAddress.startsWith("E")) {
            int channelIndex = 0;
            if (frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND)
                channelIndex = ((DirectExecutionCommandFrame) frame).getChannelNumber();
            else
                channelIndex = ((UnconditionalSwitchCommandFrame) frame).getChannelNumber();

            final IChannel channel = device.getChannel(channelIndex);
            if (channel != null) {
                for (LinkPartner partner : channel.getLinkPartners())
                    if (partner.isCentralDeviceLink()) return true;
            }
        }

        return false;
    }
}
