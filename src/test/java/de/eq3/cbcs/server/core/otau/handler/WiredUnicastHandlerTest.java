package de.eq3.cbcs.server.core.otau.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
 * Runs a background update handler for one wired device that needs a new firmware. The test plays the
 * transaction management (it takes the queued transactions) and the device (it answers each OTAU frame
 * with an OTAU status, as the transactions report them to the handler).
 */
class WiredUnicastHandlerTest {

    private static final String ACCESS_POINT = "3014F711A0000000000000AA";
    private static final String DEVICE = "3014F711A0000000000000D1";
    private static final int PAGES = 2;
    private static final int PAGE_LENGTH = 40;

    @TempDir
    Path folder;

    private Vertx vertx;

    private final List<OTAUFrame> sentFrames = new CopyOnWriteArrayList<>();

    private final BlockingQueue<OTAUHandlerResponseCode> handlerResponses = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() {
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
        OTAUFrame frame = new OTAUFrame(new ApplicationHeader(ByteArrayUtils.getBytes("123456"), ByteArrayUtils.getBytes("ABCDEF"),
                false, false, ApplicationFrameType.OTAU_COMMAD, (byte) 1));
        frame.setOTAUFrameType(OTAUFrameType.UPDATE_STATUS);
        frame.setAnswer(new OTAUStatus(new byte[] { OTAUFrameType.UPDATE_STATUS.getValue(), answered.getValue(),
                OTAUFrameAnswerStatusType.ACK.getValue(), (byte) (expectedAddress >> 16), (byte) (expectedAddress >> 8), (byte) expectedAddress }));
        frame.setListenerMode(ListenerMode.PERMANENT_LISTENER_WIRED);
        return ByteArrayUtils.getUsedData(frame.getRawFrameData());
    }

    @Test
    void sendsTheFirmwarePageByPageInOrder() throws Exception {
        FirmwareImage image = new FirmwareImage(
                FirmwareFileSupport.writeEfw(folder.resolve("wired.efw"), 1, 0x42, 1, 4, 2, PAGES, PAGE_LENGTH).toString());
        DeviceType deviceType = new DeviceType("HmIPW-TEST", 0x42, 1, "eQ-3", true, 1, 0);
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(ACCESS_POINT);
        accessPoint.setAddress("ABCDEF");
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE, new HMIPDeviceDescription(new ArrayList<>(),
                Collections.singletonList(deviceType), 1, "HmIPW-TEST", "wired", "wired test device", new ArrayList<>(), null, null),
                "123456", deviceType);
        device.setListenerMode(ListenerMode.PERMANENT_LISTENER_WIRED);
        device.setAccessPoint(accessPoint);
        vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").put(DEVICE, device);

        LocalMap<Integer, Transaction> transactions = vertx.sharedData().getLocalMap("transaction.management.transaction.map");
        vertx.eventBus().<JsonObject>consumer("transaction.management.transaction.queue.0", message -> {
            HmipTransaction transaction = (HmipTransaction) transactions.remove(new TransactionDTO(message.body()).getTransactionId());
            OTAUFrame frame = (OTAUFrame) ((SendFrameTask) transaction.getTasks().get(0)).getSendFrameCommand().getFrame();
            sentFrames.add(frame);
            int expected;
            switch (frame.getOTAUFrameType()) {
                case UPDATE_DATA:
                    expected = frame.getUpdateFrameAddress() + frame.getUpdateData().capacity();
                    break;
                case UPDATE_END:
                    expected = image.getFirmwareSize();
                    break;
                default:
                    expected = 0;
            }
            try {
                vertx.eventBus().publish("HANDLER_NOTIFICATION_" + transaction.getCallerId(), new OTAUTransactionResponseMessageDTO(
                        ACCESS_POINT, DEVICE, transaction.getCallerId(), transaction.getRequestId(),
                        status(frame.getOTAUFrameType(), expected)).toJson());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        vertx.eventBus().<JsonObject>consumer("firmware.update.handler.response", message -> {
            OTAUBaseHandlerResponseDTO response = new OTAUBaseHandlerResponseDTO();
            response.init(message.body());
            handlerResponses.add(response.getHandlerResponseCode());
        });

        WiredUnicastHandler handler = new WiredUnicastHandler(vertx, accessPoint, image, deviceType, (byte) 2,
                Collections.<HMIPDevice>singletonList(device), 1);
        vertx.runOnContext(v -> handler.start(true));

        assertEquals(OTAUHandlerResponseCode.TASK_STARTED, handlerResponses.poll(5, TimeUnit.SECONDS));
        assertEquals(OTAUHandlerResponseCode.TASK_FINISHED, handlerResponses.poll(5, TimeUnit.SECONDS));

        // init, the data chunks in address order, end
        assertEquals(OTAUFrameType.UPDATE_INIT, sentFrames.get(0).getOTAUFrameType());
        assertEquals(image.getFirmwareSize(), sentFrames.get(0).getDataSize());
        assertEquals(OTAUFrameType.UPDATE_END, sentFrames.get(sentFrames.size() - 1).getOTAUFrameType());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (OTAUFrame frame : sentFrames.subList(1, sentFrames.size() - 1)) {
            assertEquals(OTAUFrameType.UPDATE_DATA, frame.getOTAUFrameType());
            assertEquals(received.size(), frame.getUpdateFrameAddress());
            received.write(frame.getUpdateData().array());
        }
        ByteArrayOutputStream expectedImage = new ByteArrayOutputStream();
        for (int page = 0; page < PAGES; page++) {
            expectedImage.write(FirmwareFileSupport.pageData(page, PAGE_LENGTH));
            expectedImage.write(FirmwareFileSupport.pageMac(page));
        }
        assertArrayEquals(expectedImage.toByteArray(), received.toByteArray());
        assertNotNull(device.getDeviceUpdateMetaData());
        assertEquals(image.getFirmwareSize(), device.getDeviceUpdateMetaData().getRequestedAddress());
    }
}
