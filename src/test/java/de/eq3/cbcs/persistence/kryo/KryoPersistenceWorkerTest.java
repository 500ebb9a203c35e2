/*
 * Round-trips access points and devices through the Kryo persistence worker. Each test deploys a
 * worker on a fresh Vert.x instance over the same temporary directory, fills the shared device
 * management maps, sends save commands on persistence.hmip, then starts another instance and asks
 * it to load. The assertions compare what lands in that instance's shared maps with what was
 * saved. Every instance is kept in instances and closed after the test, and the worker field
 * points to the worker of the most recent startWorker.
 */
package de.eq3.cbcs.persistence.kryo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.VersionInformation;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.vertx.manager.contract.Condition;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Saves access points and devices through "persistence.hmip" and loads them back with a new KryoPersistenceWorker on
 * a new Vert.x instance.
 */
class KryoPersistenceWorkerTest {

    private static final String AP_ID = "3014F711A0000000000000AA";
    private static final String DEVICE_ID = "3014F711A0000000000000D1";
    private static final String PARTNER_ID = "3014F711A0000000000000D2";

    @TempDir
    Path directory;

    /**
     * Filled by startWorker so closeVertx can close every instance a test started.
     */
    private final List<Vertx> instances = new ArrayList<>();
    /** The worker of the last startWorker() */
    private KryoPersistenceWorker worker;

    @BeforeAll
    static void initProperties() {
        // ServiceProperties is process-wide and another test may already have set it, so it is
        // initialised with empty settings only when nothing else did.
        if (!ServiceProperties.isInitialized()) {
            ServiceProperties.init(new Properties());
        }
    }

    @AfterEach
    void closeVertx() throws Exception {
        for (Vertx vertx : instances) {
            await(vertx.close());
        }
    }

    @Test
    void deviceReadsBackTheSame() throws Exception {
        Vertx first = startWorker();
        saveAccessPoint(first);
        // saveAccessPoint put this access point in the first instance's map; the device is added
        // to that same object.
        ShareableHMIPAccessPoint accessPoint = accessPoints(first).get(AP_ID);

        HMIPDeviceDescription description = description();
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, description, "123456", 0x010203, 42, (byte) 7,
                ListenerMode.PERMANENT_LISTENER, description.getDeviceTypeList().get(0));
        accessPoint.addDevice(device);
        device.setInclusionState(InclusionState.INCLUDED);
        device.setUpdateState(HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
        device.getChannel(1).setParameterValue("STATE", 1000L, Boolean.TRUE);
        LinkPartner linkPartner = new LinkPartner(PARTNER_ID, 1, "654321");
        // The link partner is added as TO_BE_ADDED before updateLinkConfigPending, and after
        // loading the pending flag is still expected to be set.
        linkPartner.setState(LinkState.TO_BE_ADDED);
        device.getChannel(1).addLinkPartner(linkPartner);
        device.updateLinkConfigPending();
        // The ADD_DEVICE command names only the device ID; the device itself is put in the shared
        // devices map first, where the worker on this instance can find it.
        devices(first).put(DEVICE_ID, device);

        request(first, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, DEVICE_ID).toJson());
        // Configuration and link values are sent as maps keyed by parameter name and read back on
        // the second instance with the matching LOAD commands.
        request(first, new PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
                DEVICE_ID, 1, Map.of("EVENT_FILTER_NUMBER", 5)).toJson());
        request(first, new PersistenceDeviceLinkCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, DEVICE_ID, 1,
                PARTNER_ID, 1).toJson());
        request(first, new PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, DEVICE_ID,
                1, PARTNER_ID, 1, Map.of("SHORT_CT_RAMPOFF", "X_GE_COND_VALUE_LO")).toJson());

        Vertx second = startWorker();
        // The assertions below expect the loaded device to belong to the access point loaded on
        // the same instance.
        load(second);

        ShareableHMIPDevice loaded = devices(second).get(DEVICE_ID);
        assertNotNull(loaded);
        assertEquals("123456", loaded.getAddress());
        assertEquals(AP_ID, loaded.getAccessPoint().getID());
        assertEquals(0x010203, loaded.getFirmwareVersion());
        assertEquals(42, loaded.getSecurityCounter());
        assertEquals(InclusionState.INCLUDED, loaded.getInclusionState());
        assertEquals(HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE, loaded.getUpdateState());
        // Two channels: maintenance channel 0 and switch channel 1 from description().
        assertEquals(2, loaded.getChannelList().size());
        assertEquals(Boolean.TRUE, loaded.getChannel(1).getParameterValue("STATE").getValue());
        assertEquals(1000L, loaded.getChannel(1).getParameterValue("STATE").getTimestamp());
        LinkPartner loadedPartner = loaded.getChannel(1).getLinkPartner(PARTNER_ID, 1);
        assertNotNull(loadedPartner);
        assertEquals("654321", loadedPartner.getAddress());
        assertEquals(LinkState.TO_BE_ADDED, loadedPartner.getState());
        assertTrue(loaded.isLinkConfigPending());
        // Identity, not equality: the loaded access point must hold the very device object found
        // in the loaded devices map.
        assertTrue(accessPoints(second).get(AP_ID).getDevice("123456") == loaded);

        JsonObject configuration = request(second, new PersistenceDeviceChannelCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, DEVICE_ID, 1).toJson());
        assertEquals(5, configuration.getInteger("EVENT_FILTER_NUMBER"));
        JsonObject linkConfiguration = request(second, new PersistenceDeviceLinkCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, DEVICE_ID, 1, PARTNER_ID, 1).toJson());
        assertEquals("X_GE_COND_VALUE_LO", linkConfiguration.getString("SHORT_CT_RAMPOFF"));
    }

    @Test
    void accessPointReadsBackTheSame() throws Exception {
        Vertx first = startWorker();
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(AP_ID);
        accessPoint.setAddress("ABCDEF");
        accessPoint.setBackboneAddress("0A0B0C0D");
        accessPoint.setBackboneKey(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
        // The first argument is read back as the application version and the second as the
        // coprocessor application version.
        accessPoint.setVersionInformation(new VersionInformation(0x020100, 0x040112));
        accessPoint.setRoutingSecurityCounter(77);
        accessPoint.setSecurityCounterOffset(1234);
        accessPoint.setFirstConnectTimestamp(111);
        accessPoint.setRouterIds(new String[] { "3014F711A0000000000000R1" });
        accessPoint.setLanRouterState(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR);
        accessPoints(first).put(AP_ID, accessPoint);
        request(first, new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, AP_ID).toJson());

        Vertx second = startWorker();
        load(second);

        ShareableHMIPAccessPoint loaded = accessPoints(second).get(AP_ID);
        assertNotNull(loaded);
        assertEquals("ABCDEF", loaded.getAddress());
        assertEquals("0A0B0C0D", loaded.getBackboneAddress());
        assertArrayEquals(accessPoint.getBackboneKey(), loaded.getBackboneKey());
        assertEquals(0x040112, loaded.getVersionInformation().getCoprocessorApplicationVersion());
        assertEquals(0x020100, loaded.getVersionInformation().getApplicationVersion());
        assertEquals(77, loaded.getNextRoutingSecurityCounter());
        assertEquals(1234, loaded.getSecurityCounterOffset());
        assertEquals(111, loaded.getFirstConnectTimestamp());
        assertArrayEquals(new String[] { "3014F711A0000000000000R1" }, loaded.getRouterIds());
        assertEquals(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR, loaded.getLanRouterState());
    }

    @Test
    void damagedFileIsSkippedAndTheRestLoads() throws Exception {
        Vertx first = startWorker();
        saveAccessPoint(first);
        HMIPDeviceDescription description = description();
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, description, "123456", description.getDeviceTypeList().get(0));
        accessPoints(first).get(AP_ID).addDevice(device);
        device.setInclusionState(InclusionState.INCLUDED);
        devices(first).put(DEVICE_ID, device);
        request(first, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, DEVICE_ID).toJson());

        // Two unreadable files in the storage directory, named as the worker's own files are: ID
        // plus .dev for a device, ID plus .ap for an access point.
        Files.write(directory.resolve(PARTNER_ID + ".dev"), new byte[] { 1, 0x7F, (byte) 0xE3, 0x42, 0x13, 0x00, 0x55, (byte) 0x99 });
        Files.write(directory.resolve("3014F711A0000000000000BB.ap"), new byte[] { 0x2A, 0x01, 0x02 });

        Vertx second = startWorker();
        load(second);

        assertNotNull(accessPoints(second).get(AP_ID));
        assertNotNull(devices(second).get(DEVICE_ID));
        // The damaged device file yields no device, while the valid files still load and the
        // loaded condition is set, so one bad file does not stop the load.
        assertNull(devices(second).get(PARTNER_ID));
        LocalMap<String, Boolean> conditions = second.sharedData().getLocalMap(Condition.DEPLOYMENT_CONDITIONS);
        assertEquals(Boolean.TRUE, conditions.get("persistent.data.loaded"));
    }

    @Test
    void deviceOfAnOlderReleaseIsMigratedOnce() throws Exception {
        Vertx first = startWorker();
        saveAccessPoint(first);
        HMIPDeviceDescription description = description();
        // the wired devices' migration removes their duty cycle limit
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, description, "123456", 0x010203, 42, (byte) 7,
                ListenerMode.PERMANENT_LISTENER_WIRED, description.getDeviceTypeList().get(0));
        accessPoints(first).get(AP_ID).addDevice(device);
        device.setInclusionState(InclusionState.INCLUDED);
        devices(first).put(DEVICE_ID, device);
        request(first, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, DEVICE_ID).toJson());
        // worker is still the first instance's worker here; the stored form is read back, marked
        // as written by release 5 and saved again, so the next load sees a device from an older
        // release.
        VersionendPersistentDevice stored = (VersionendPersistentDevice) worker.loadSpecificDevice(device);
        stored.setReleaseVersion(5);
        // saveDevice is called directly on the worker object from the test thread, outside the
        // event bus.
        worker.saveDevice(stored);

        // The second instance's load migrates the device; the file's inode number is read only
        // after that.
        load(startWorker());
        Path file = directory.resolve(DEVICE_ID + ".dev");
        Object migrated = Files.getAttribute(file, "unix:ino");
        Vertx third = startWorker();
        load(third);
        // Compares the inode numbers taken after the second and third loads; reading unix:ino
        // needs a file system that supports the unix attribute view.
        assertEquals(migrated, Files.getAttribute(file, "unix:ino"), "the migrated device is not stored again");
        // startWorker reassigned worker, so this reads the stored form through the third
        // instance's worker; the release version must have moved from 5 to 13.
        assertEquals(13, ((VersionendPersistentDevice) worker.loadSpecificDevice(devices(third).get(DEVICE_ID))).getReleaseVersion());
    }

    private Vertx startWorker() throws Exception {
        Vertx vertx = Vertx.vertx();
        instances.add(vertx);
        // Each Vert.x instance has its own shared maps, so the device type of description() is
        // registered on every new instance, keyed by manufacturer code and ID, before the worker
        // is deployed.
        LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
        DeviceType deviceType = description().getDeviceTypeList().get(0);
        ShareableDeviceTypeList list = new ShareableDeviceTypeList();
        list.add(deviceType);
        deviceTypes.put(new DeviceTypeMapKey(deviceType.getManufacturerCode(), deviceType.getId()), list);
        worker = new KryoPersistenceWorker();
        // Deployed as a worker verticle with the storage directory in its config; all instances
        // use the same directory, which is what carries data between them.
        await(vertx.deployVerticle(worker,
                new DeploymentOptions().setWorker(true).setConfig(new JsonObject().put("directory", directory.toString()))));
        return vertx;
    }

    private void saveAccessPoint(Vertx vertx) throws Exception {
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(AP_ID);
        accessPoint.setAddress("ABCDEF");
        accessPoints(vertx).put(AP_ID, accessPoint);
        request(vertx, new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, AP_ID).toJson());
    }

    /**
     * Requests the access point load first, then the device load, each waiting for its reply.
     */
    private void load(Vertx vertx) throws Exception {
        request(vertx, new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINTS).toJson());
        request(vertx, new PersistenceBaseCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICES).toJson());
    }

    private static JsonObject request(Vertx vertx, JsonObject command) throws Exception {
        // Sends the command to persistence.hmip and returns the reply's body; a failed request
        // makes await throw.
        return await(vertx.eventBus().<JsonObject> request("persistence.hmip", command)).body();
    }

    private static <T> T await(Future<T> future) throws Exception {
        // Blocks the test thread for at most 20 seconds; a timeout throws TimeoutException and a
        // failed future an ExecutionException.
        return future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
    }

    private static LocalMap<String, ShareableHMIPAccessPoint> accessPoints(Vertx vertx) {
        return vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
    }

    private static LocalMap<String, ShareableHMIPDevice> devices(Vertx vertx) {
        return vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
    }

    /** A switch actuator: maintenance channel and one switch channel with a state, a configuration and a link parameter */
    private static HMIPDeviceDescription description() {
        // Channel 0 is the maintenance channel with no parameters. Channel 1's three lists hold
        // EVENT_FILTER_NUMBER, STATE and SHORT_CT_RAMPOFF, which the tests use as configuration,
        // state and link parameter.
        List<ChannelDescription> channels = new ArrayList<>();
        channels.add(new ChannelDescription(new ChannelTypeDescription(ChannelType.MAINTENANCE, "1", List.of(), List.of(), List.of()),
                false, "maintenance", 0));
        channels.add(new ChannelDescription(new ChannelTypeDescription(ChannelType.SWITCH_VIRTUAL_RECEIVER, "1",
                List.of(new ParameterMapKey("EVENT_FILTER_NUMBER")), List.of(new ParameterMapKey("STATE")),
                List.of(new ParameterMapKey("SHORT_CT_RAMPOFF"))), false, "switch", 1));
        List<DeviceType> deviceTypes = new ArrayList<>();
        deviceTypes.add(new DeviceType("TEST_SWITCH", 0x0101, 1, "eQ-3", false, 0, 0));
        return new HMIPDeviceDescription(channels, deviceTypes, 1, "TEST_SWITCH", "switch", "test switch", new ArrayList<>(), null, null);
    }
}
