/*
 * Fills the shared local maps with a staged firmware image, an access point and one included wired
 * device, then deploys DeviceBackgroundUpdateSubsystem and sends it
 * FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES. A consumer on transaction queue 0 takes each queued
 * transaction out of the transaction map and answers its OTAU frame with an ACK status on
 * "firmware.update.notification". A second consumer keeps only DEVICE_READY_FOR_UPDATE
 * notifications. Maps and consumers are all in place before deployment, so nothing the subsystem
 * sends arrives before the test is ready for it.
 */
package de.eq3.cbcs.server.core.otau;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.FirmwareStage;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.InclusionState;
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
import de.eq3.cbcs.server.core.otau.util.StagedFirmware;
import de.eq3.cbcs.server.core.task.protocol.SendFrameTask;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionResponseMessageDTO;
import de.eq3.cbcs.server.core.vertx.dto.transaction.TransactionDTO;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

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
 * Deploys the background update subsystem with a staged firmware that a wired device needs. The test plays
 * the transaction management and the device; the subsystem starts an update handler on its own, which
 * sends the firmware, and the subsystem then marks the device ready for update.
 */
class DeviceBackgroundUpdateSubsystemTest {

    /**
     * These ids appear only in the maps and DTOs; the frames use the addresses set below, "ABCDEF"
     * for the access point and "123456" for the device.
     */
    private static final String ACCESS_POINT = "3014F711A0000000000000AA";
    private static final String DEVICE = "3014F711A0000000000000D1";

    @TempDir
    Path folder;

    private Vertx vertx;

    /**
     * Filled from the event-bus consumer and read from the test thread after the wait, so a
     * copy-on-write list is used.
     */
    private final List<OTAUFrameType> sentFrames = new CopyOnWriteArrayList<>();

    /**
     * The test thread blocks on this queue with a timeout while the subsystem works.
     */
    private final BlockingQueue<JsonObject> readyNotifications = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() {
        Properties properties = new Properties();
        // ServiceProperties is set with this one setting before the subsystem is deployed.
        properties.setProperty("FirmwareUpdate.device.check.interval", "10");
        ServiceProperties.init(properties);
        vertx = Vertx.vertx();
    }

    @AfterEach
    void close() throws Exception {
        // Waits up to 5 s for Vert.x to close, so its verticles and timers stop before the next
        // test starts.
        vertx.close().toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    /**
     * Builds the device's UPDATE_STATUS answer as raw bytes: the answer payload is the status
     * type, the answered frame type, ACK, then the expected next address in three bytes, high byte
     * first, so an address of 88 gives 0x00, 0x00, 0x58.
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
    void updatesAWiredDeviceThatNeedsTheFirmwareAndMarksItReadyForUpdate() throws Exception {
        // The image's numbers 1 and 0x42 are the same pair as in the DeviceTypeMapKey and the
        // device type below.
        FirmwareImage image = new FirmwareImage(
                FirmwareFileSupport.writeEfw(folder.resolve("wired.efw"), 1, 0x42, 1, 4, 2, 2, 40).toString());
        StagedFirmware staged = new StagedFirmware();
        staged.addImageToStage(FirmwareStage.PRODUCTION, image);
        vertx.sharedData().<DeviceTypeMapKey, StagedFirmware>getLocalMap("server.core.vertx.firmwareimages")
                .put(new DeviceTypeMapKey(1, 0x42), staged);

        DeviceType deviceType = new DeviceType("HmIPW-TEST", 0x42, 1, "eQ-3", true, DeviceType.BACKGROUND_UPDATE_FLAG, 0);
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(ACCESS_POINT);
        // "ABCDEF" is also the destination used in the status frames, and the access point is
        // marked connected.
        accessPoint.setAddress("ABCDEF");
        accessPoint.setConnected(true);
        List<ChannelDescription> channels = new ArrayList<>();
        channels.add(new ChannelDescription(null, false, "MAINTENANCE", 0));
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE, new HMIPDeviceDescription(channels,
                Collections.singletonList(deviceType), 1, "HmIPW-TEST", "wired", "wired test device", new ArrayList<>(), null, null),
                "123456", deviceType);
        // The device is wired, included and linked both ways with its access point before it goes
        // into the shared map.
        device.setListenerMode(ListenerMode.PERMANENT_LISTENER_WIRED);
        device.setInclusionState(InclusionState.INCLUDED);
        device.setAccessPoint(accessPoint);
        accessPoint.addDevice(device);
        vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").put(ACCESS_POINT, accessPoint);
        vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").put(DEVICE, device);

        // Only the transaction id travels on the queue; the transaction itself is fetched from
        // this shared map.
        LocalMap<Integer, Transaction> transactions = vertx.sharedData().getLocalMap("transaction.management.transaction.map");
        vertx.eventBus().<JsonObject>consumer("transaction.management.transaction.queue.0", message -> {
            // Removing it means each transaction id is handled only once here.
            HmipTransaction transaction = (HmipTransaction) transactions.remove(new TransactionDTO(message.body()).getTransactionId());
            // The first task of each transaction is cast to a SendFrameTask that holds the OTAU
            // frame.
            OTAUFrame frame = (OTAUFrame) ((SendFrameTask) transaction.getTasks().get(0)).getSendFrameCommand().getFrame();
            sentFrames.add(frame.getOTAUFrameType());
            // The expected next address: after UPDATE_DATA it is the chunk's address plus its
            // length, so a 30-byte chunk at 30 gives 60; after UPDATE_END it is the whole firmware
            // size; otherwise, as after UPDATE_INIT, it is 0.
            int expected = frame.getOTAUFrameType() == OTAUFrameType.UPDATE_DATA
                    ? frame.getUpdateFrameAddress() + frame.getUpdateData().capacity()
                    : frame.getOTAUFrameType() == OTAUFrameType.UPDATE_END ? image.getFirmwareSize() : 0;
            // status throws a checked exception, which the consumer lambda cannot pass on, hence
            // the wrapping below; the answer carries the transaction's caller and request ids.
            try {
                // the transaction reports the device's answer to the subsystem
                vertx.eventBus().publish("firmware.update.notification", new OTAUTransactionResponseMessageDTO(ACCESS_POINT, DEVICE,
                        transaction.getCallerId(), transaction.getRequestId(), status(frame.getOTAUFrameType(), expected)).toJson());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> {
            BaseNotificationDTO notification = new BaseNotificationDTO();
            notification.init(message.body());
            if (notification.getNotificationType() == BackendNotificationType.DEVICE_READY_FOR_UPDATE) {
                readyNotifications.add(message.body());
            }
        });

        // Deployment waits up to 5 s and comes only after the maps and consumers are set up.
        vertx.deployVerticle(new DeviceBackgroundUpdateSubsystem()).toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
        // The reply to the check-all request is not awaited; the outcome is seen through the
        // notification.
        vertx.eventBus().request("firmware.update.subsystem.command",
                new OTAUBaseCommandDTO("test", 1, OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES).toJson());

        // the subsystem starts its handlers every 15 s
        assertNotNull(readyNotifications.poll(25, TimeUnit.SECONDS), "the device was not marked ready for update");
        // The state is read from the same device object the test put into the map.
        assertEquals(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE, device.getUpdateState());
        // The first frame sent must be UPDATE_INIT and the last UPDATE_END, with the data frames
        // between them.
        assertEquals(OTAUFrameType.UPDATE_INIT, sentFrames.get(0));
        assertEquals(OTAUFrameType.UPDATE_END, sentFrames.get(sentFrames.size() - 1));
        assertEquals(2 + 3, sentFrames.size()); // init, 3 data chunks of 30 bytes for 88 bytes, end
    }
}
