package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.AnswerFrame;
import de.eq3.cbcs.protocol.hmip.application.AnswerType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import io.vertx.core.Vertx;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
        IDevice device = DeviceAddressingUtil.getDeviceForAddress(accessPoint, applicationHeader.getIpSource());

        if (device != null) {
            String targetAddress = ByteArrayUtils.getHexString(applicationHeader.getIpDestination());
            boolean isAnswerToSend = applicationHeader.isApplicationResponseRequested()
                    && targetAddress.equals(accessPoint.getAddress());
            boolean dataPending = device.isAnyTransmissionPending();

            if (isAnswerToSend) {

                // Create NAK frame
                AnswerFrame responseFrame = HomeMaticIPFrameFactory.createAnswer(
                        ByteArrayUtils.getBytes(accessPoint.getAddress()), applicationHeader.getIpSource(), dataPending,
                        applicationHeader.getApplicationSequencenumber(), false, AnswerType.NAK);

                ListenerMode nextListenerMode = ListenerMode.PERMANENT_LISTENER;
                if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
                    nextListenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
                }

                HmipTransaction appNAKTransaction = TransactionTaskFactory.createApplicationResponseTransaction(
                         accessPoint,
                        responseFrame, nextListenerMode);

                TransactionManagement.queueTransaction(vertx, appNAKTransaction);
            }
        }
    }

}
