/*
 * Writes .efw files into a per-test folder with FirmwareFileSupport and deploys
 * FirmwareLoaderFileSystem on that folder. It then publishes a load-all command on the loader's
 * address. The test consumes the subsystem command address itself, recording and acknowledging
 * each command. This lets loadAll wait for the check-all-devices request before it reads the
 * shared local map where staged firmware is kept. Each test gets a fresh Vert.x instance and
 * folder, so nothing staged carries over between tests.
 */
package de.eq3.cbcs.server.core.otau.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.eq3.cbcs.devicemanagement.FirmwareStage;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.loader.FirmwareLoaderCommandType;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys the firmware loader on a folder of .efw files made here and asks it to load them, as
 * LocalServerFirmwareUpdateInitialization does; the test plays the background update subsystem.
 */
class FirmwareLoaderFileSystemTest {

    /**
     * Manufacturer code 1 with device type ids 0x10 and 0x20, the same pairs the tests pass to
     * writeEfw, so lookups hit the keys the files declare.
     */
    private static final DeviceTypeMapKey SWITCH = new DeviceTypeMapKey(1, 0x10);
    private static final DeviceTypeMapKey SENSOR = new DeviceTypeMapKey(1, 0x20);

    /**
     * JUnit creates this folder for each test and removes it afterwards; its path is handed to the
     * verticle as the "directory" config.
     */
    @TempDir
    Path folder;

    private Vertx vertx;

    /**
     * Filled on an event loop thread by the consumer below; the blocking queue lets the test
     * thread wait with a timeout until the loader's request arrives.
     */
    private final BlockingQueue<JsonObject> subsystemCommands = new LinkedBlockingQueue<>();

    @BeforeEach
    void deploy() throws Exception {
        vertx = Vertx.vertx();
        // Registered before deployment, so it is in place for anything the verticle sends from
        // then on; the null reply answers senders that use request/reply.
        vertx.eventBus().<JsonObject>consumer("firmware.update.subsystem.command", message -> {
            subsystemCommands.add(message.body());
            message.reply(null);
        });
        // Blocks up to 5 s; a failed deployment makes get throw and fails the test. The tests
        // write their files only after this, so what gets staged comes from the load-all command,
        // not from deployment.
        vertx.deployVerticle(new FirmwareLoaderFileSystem(),
                new DeploymentOptions().setConfig(new JsonObject().put("directory", folder.toString())))
                .toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    @AfterEach
    void close() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    /**
     * Publishes load-all, then waits up to 5 s for the loader's next subsystem command and
     * requires it to be CHECK_ALL_DEVICES. Only after that is the map read, so the test expects
     * staging to be done by the time the loader asks for the check.
     */
    private LocalMap<DeviceTypeMapKey, StagedFirmware> loadAll() throws Exception {
        vertx.eventBus().publish("firmware.update.loader.command",
                new FirmwareLoaderBaseCommandDTO(FirmwareLoaderCommandType.FIRMWARE_UPDATE_COMMAND_LOAD_ALL).toJson());
        JsonObject command = subsystemCommands.poll(5, TimeUnit.SECONDS);
        assertNotNull(command, "the loader did not ask the subsystem to check the devices");
        OTAUBaseCommandDTO commandDTO = new OTAUBaseCommandDTO();
        commandDTO.init(command);
        assertEquals(OTAUCommandType.FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES, commandDTO.getCommandType());
        return vertx.sharedData().getLocalMap("server.core.vertx.firmwareimages");
    }

    /**
     * Fails with the key in the message when nothing is staged for it; otherwise returns the
     * version of the PRODUCTION image.
     */
    private static FirmwareVersion stagedVersion(LocalMap<DeviceTypeMapKey, StagedFirmware> map, DeviceTypeMapKey key) {
        StagedFirmware staged = map.get(key);
        assertNotNull(staged, "no firmware staged for " + key);
        return staged.getImageForStage(FirmwareStage.PRODUCTION).getVersion();
    }

    @Test
    void keepsTheHighestVersionOfADeviceType() throws Exception {
        // The switch files have 2 pages of 40 bytes, and each page carries a 4-byte MAC from
        // pageMac, so the image size checked below is 2 * 44 = 88. The older switch file sits in a
        // subfolder; either way 1.2.0 must be what ends up staged.
        FirmwareFileSupport.writeEfw(folder.resolve("switch_1_2_0.efw"), 1, 0x10, 1, 2, 0, 2, 40);
        FirmwareFileSupport.writeEfw(folder.resolve("old/switch_1_0_4.efw"), 1, 0x10, 1, 0, 4, 2, 40);
        FirmwareFileSupport.writeEfw(folder.resolve("sensor_2_0_0.efw"), 1, 0x20, 2, 0, 0, 1, 40);

        LocalMap<DeviceTypeMapKey, StagedFirmware> map = loadAll();

        // Three files but two device types: both switch files map to the same key, so only one
        // image per type remains.
        assertEquals(2, map.size());
        assertEquals("1.2.0", stagedVersion(map, SWITCH).getVersionAsMajorMinorPatch());
        assertEquals("2.0.0", stagedVersion(map, SENSOR).getVersionAsMajorMinorPatch());
        // pages and their MACs in file order
        assertEquals(2 * (40 + 4), map.get(SWITCH).getImageForStage(FirmwareStage.PRODUCTION).getFirmwareSize());
    }

    @Test
    void skipsADamagedFileAndLoadsTheOthers() throws Exception {
        // One valid file plus two bad ones: the sensor file is cut to half its characters so its
        // JSON no longer parses, and nopages.efw declares type 0x30 but its only page has no "mac"
        // entry.
        FirmwareFileSupport.writeEfw(folder.resolve("switch_1_0_0.efw"), 1, 0x10, 1, 0, 0, 2, 40);
        Path damaged = FirmwareFileSupport.writeEfw(folder.resolve("sensor_3_0_0.efw"), 1, 0x20, 3, 0, 0, 2, 40);
        String content = new String(Files.readAllBytes(damaged), StandardCharsets.UTF_8);
        Files.write(damaged, content.substring(0, content.length() / 2).getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("nopages.efw"), "{\"format\":1,\"manufacturercode\":\"0x0001\",\"devices\":[\"0x00000030\"],\"version.major\":1,\"version.minor\":0,\"version.patch\":0,\"startpage\":\"0x0010\",\"size\":\"0x00000010\",\"mac\":\"AQIDBA==\",\"firmware\":[{\"data\":\"AQID\"}]}".getBytes(StandardCharsets.UTF_8));

        LocalMap<DeviceTypeMapKey, StagedFirmware> map = loadAll();

        // Only the switch is staged. Neither bad file stops the load, and the subsystem command is
        // still sent, since loadAll asserts it.
        assertEquals(1, map.size());
        assertEquals("1.0.0", stagedVersion(map, SWITCH).getVersionAsMajorMinorPatch());
    }
}
