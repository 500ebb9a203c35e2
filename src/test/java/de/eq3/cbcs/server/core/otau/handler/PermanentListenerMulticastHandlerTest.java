/*
 * Builds a firmware image of PAGES pages of PAGE_LENGTH bytes and two devices of one type under
 * one access point, then starts PermanentListenerMulticastHandler on a Vert.x context. A consumer
 * on transaction queue 0 pulls each transaction from the shared transaction map, records its OTAU
 * frame and answers in one of two ways: an ACK from the access point for multicast data, or a
 * device status for init and end. The handler's TASK_STARTED and TASK_FINISHED responses pace the
 * test, after which the recorded data frames are joined and compared byte for byte with the pages
 * and their MACs.
 */
package de.eq3.cbcs.server.core.otau.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUStatus;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.util.FirmwareFileSupport;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.task.protocol.SendFrameTask;
import de.eq3.cbcs.server.core.task.targetinterface.TargetInterfaceTask;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionResponseMessageDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.server.core.vertx.dto.transaction.TransactionDTO;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a multicast background update handler for two radio devices of one type. The test plays the
 * transaction management (it takes the queued transactions), the radio module (it acknowledges each
 * multicast data frame of the OTAU interval) and the devices (they answer init and end with an OTAU status).
 */
class PermanentListenerMulticastHandlerTest {

    private static final String ACCESS_POINT = "3014F711A0000000000000AA";
    private static final String DEVICE_PREFIX = "3014F711A0000000";
    /**
     * Used both to write the firmware file and to rebuild the bytes the handler must send.
     */
    private static final int PAGES = 2;
    private static final int PAGE_LENGTH = 40;

    @TempDir
    Path folder;

    private Vertx vertx;

    /**
     * Whole frames are kept, since the data frames' addresses and payloads are checked later; the
     * list is filled on the event loop and read on the test thread.
     */
    private final List<OTAUFrame> sentFrames = new CopyOnWriteArrayList<>();

    private final BlockingQueue<OTAUHandlerResponseCode> handlerResponses = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() {
        // ServiceProperties is initialised with no settings before the handler runs.
        ServiceProperties.init(new Properties());
        vertx = Vertx.vertx();
    }

    @AfterEach
    void close() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    /**
     * The device's OTAU status frame: it answers the given frame type with ACK and the address it expects next.
     */
    private static byte[] status(OTAUFrameType answered, int expectedAddress) throws Exception {
        // The expected address goes into three bytes, high byte first, so an address of 88 gives
        // 0x00, 0x00, 0x58; the header addresses are fixed because the DTO names the device by id.
        OTAUFrame frame = new OTAUFrame(new ApplicationHeader(ByteArrayUtils.getBytes("123456"), ByteArrayUtils.getBytes("ABCDEF"),
                false, false, ApplicationFrameType.OTAU_COMMAD, (byte) 1));
        frame.setOTAUFrameType(OTAUFrameType.UPDATE_STATUS);
        frame.setAnswer(new OTAUStatus(new byte[] { OTAUFrameType.UPDATE_STATUS.getValue(), answered.getValue(),
                OTAUFrameAnswerStatusType.ACK.getValue(), (byte) (expectedAddress >> 16), (byte) (expectedAddress >> 8), (byte) expectedAddress }));
        frame.setListenerMode(ListenerMode.PERMANENT_LISTENER_WIRED);
        return ByteArrayUtils.getUsedData(frame.getRawFrameData());
    }

    @Test
    void sendsTheFirmwareToAllDevicesInOrder() throws Exception {
        FirmwareImage image = new FirmwareImage(
                FirmwareFileSupport.writeEfw(folder.resolve("switch.efw"), 1, 0x42, 1, 4, 2, PAGES, PAGE_LENGTH).toString());
        DeviceType deviceType = new DeviceType("HmIP-TEST", 0x42, 1, "eQ-3", true, 1, 0);
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(ACCESS_POINT);
        accessPoint.setAddress("ABCDEF");
        List<HMIPDevice> devices = new ArrayList<>();
        // Each device id is DEVICE_PREFIX plus its address, e.g. "3014F711A0000000" + "123457";
        // the consumer below rebuilds the id the same way from a frame's destination.
        for (String address : new String[] { "123456", "123457" }) {
            ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_PREFIX + address, new HMIPDeviceDescription(new ArrayList<>(),
                    Collections.singletonList(deviceType), 1, "HmIP-TEST", "switch", "test switch", new ArrayList<>(), null, null),
                    address, deviceType);
            device.setAccessPoint(accessPoint);
            // Only the device map is filled; the access point reaches the handler directly through
            // its constructor.
            vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").put(device.getID(), device);
            devices.add(device);
        }

        LocalMap<Integer, Transaction> transactions = vertx.sharedData().getLocalMap("transaction.management.transaction.map");
        vertx.eventBus().<JsonObject>consumer("transaction.management.transaction.queue.0", message -> {
            HmipTransaction transaction = (HmipTransaction) transactions.remove(new TransactionDTO(message.body()).getTransactionId());
            // The first task is either a SendFrameTask or a TargetInterfaceTask, and the command
            // is taken from whichever it is.
            ICommand command = transaction.getTasks().get(0) instanceof SendFrameTask
                    ? ((SendFrameTask) transaction.getTasks().get(0)).getSendFrameCommand()
                    : ((TargetInterfaceTask) transaction.getTasks().get(0)).getCommand();
            // Anything but a SendFrameCommand is left unanswered.
            if (!(command instanceof SendFrameCommand)) {
                return; // the OTAU interval is cancelled at the end
            }
            OTAUFrame frame = (OTAUFrame) ((SendFrameCommand) command).getFrame();
            sentFrames.add(frame);
            // Data frames go out as multicast, so no device answers them; the ack comes on
            // BACKEND_NOTIFICATION_ plus the caller id.
            if (frame.getOTAUFrameType() == OTAUFrameType.UPDATE_DATA) {
                // the radio module sent the multicast frame on its OTAU interval
                vertx.eventBus().publish("BACKEND_NOTIFICATION_" + transaction.getCallerId(), new AccessPointNotificationDTO(ACCESS_POINT,
                        transaction.getCallerId(), transaction.getRequestId(), BackendNotificationType.RESPONSE_ACK).toJson());
                return;
            }
            // Init and end go to one device each; its destination, e.g. the bytes of "123456",
            // hex-encodes back to the address and yields that device's id.
            String deviceId = DEVICE_PREFIX + ByteArrayUtils.getHexString(frame.getHeader().getDestination());
            // The device asks for address 0 after init and reports the full firmware size after
            // end.
            int expected = frame.getOTAUFrameType() == OTAUFrameType.UPDATE_END ? image.getFirmwareSize() : 0;
            try {
                // Device answers go to HANDLER_NOTIFICATION_ plus the caller id, carrying the
                // transaction's caller and request ids.
                vertx.eventBus().publish("HANDLER_NOTIFICATION_" + transaction.getCallerId(), new OTAUTransactionResponseMessageDTO(
                        ACCESS_POINT, deviceId, transaction.getCallerId(), transaction.getRequestId(),
                        status(frame.getOTAUFrameType(), expected)).toJson());
            } catch (Exception e) {
                // status throws a checked exception that the consumer lambda cannot pass on.
                throw new IllegalStateException(e);
            }
        });
        // Keeps each handler response code in arrival order for the test thread to poll.
        vertx.eventBus().<JsonObject>consumer("firmware.update.handler.response", message -> {
            OTAUBaseHandlerResponseDTO response = new OTAUBaseHandlerResponseDTO();
            response.init(message.body());
            handlerResponses.add(response.getHandlerResponseCode());
        });

        PermanentListenerMulticastHandler handler = new PermanentListenerMulticastHandler(vertx, accessPoint, image, deviceType,
                (byte) 1, devices, 100);
        // start runs on a Vert.x context instead of on the test thread.
        vertx.runOnContext(v -> handler.start(true));

        // TASK_STARTED must come first and TASK_FINISHED next, each within 5 s; the frame checks
        // below run only after the handler has finished.
        assertEquals(OTAUHandlerResponseCode.TASK_STARTED, handlerResponses.poll(5, TimeUnit.SECONDS));
        assertEquals(OTAUHandlerResponseCode.TASK_FINISHED, handlerResponses.poll(5, TimeUnit.SECONDS));

        // init to each device, the data chunks as multicast in address order, end to each device
        assertEquals(OTAUFrameType.UPDATE_INIT, sentFrames.get(0).getOTAUFrameType());
        assertEquals(OTAUFrameType.UPDATE_INIT, sentFrames.get(1).getOTAUFrameType());
        assertEquals(OTAUFrameType.UPDATE_END, sentFrames.get(sentFrames.size() - 2).getOTAUFrameType());
        assertEquals(OTAUFrameType.UPDATE_END, sentFrames.get(sentFrames.size() - 1).getOTAUFrameType());
        // Each data chunk must start at the count of bytes received so far, so chunks arrive in
        // address order with no gap or overlap; a first chunk of 30 bytes puts the next one at 30.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (OTAUFrame frame : sentFrames.subList(2, sentFrames.size() - 2)) {
            assertEquals(OTAUFrameType.UPDATE_DATA, frame.getOTAUFrameType());
            // Every data frame goes to the same destination, "F00001", not to a device address.
            assertEquals("F00001", ByteArrayUtils.getHexString(frame.getHeader().getDestination()));
            assertEquals(received.size(), frame.getUpdateFrameAddress());
            received.write(frame.getUpdateData().array());
        }
        // Expected firmware: each page's data followed by its MAC, page by page.
        ByteArrayOutputStream expectedImage = new ByteArrayOutputStream();
        for (int page = 0; page < PAGES; page++) {
            expectedImage.write(FirmwareFileSupport.pageData(page, PAGE_LENGTH));
            expectedImage.write(FirmwareFileSupport.pageMac(page));
        }
        // The joined chunks must equal this exactly, so nothing is missing, repeated or out of
        // order.
        assertArrayEquals(expectedImage.toByteArray(), received.toByteArray());
    }
}
