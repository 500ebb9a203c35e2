/*
 * Runs the BidCos-RPC server verticles on a real Vert.x instance and calls them over HTTP with
 * XML-RPC. Before any test runs, the setup points persistence at a temporary folder and loads the
 * device types. It then places one access point and one included switch actuator, linked to each
 * other, into the shared device-management maps. Finally it deploys LegacyNotificationHandler and
 * LegacyAPIWorker with one config and records the port the worker bound. The tests share this
 * server and post their method calls through call(). They check listDevices, parameter set
 * descriptions, fault codes and system.multicall.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcParser;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the BidCos-RPC server as the program joins it: the running {@link LegacyAPIWorker} and
 * {@link LegacyNotificationHandler} on a real Vert.x, called over HTTP with XML-RPC.
 */
class LegacyAPIWorkerTest {

    /**
     * The access point and the device are stored in the shared maps under these ids, and the tests
     * look for DEVICE_ID as an ADDRESS.
     */
    private static final String ACCESS_POINT_ID = "3014F711A0000000000000AA";
    private static final String DEVICE_ID = "3014F711A0000000000000BB";

    /**
     * These fields are set once in the BeforeAll method and shared by all tests, so no test may
     * change the shared maps in a way that others would notice.
     */
    private static Vertx vertx;
    private static int port;
    private static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        home = Files.createTempDirectory("legacy-api");
        Properties properties = new Properties();
        properties.setProperty("Persistence.Home", home.resolve("persistence").toString());
        // Persistence.Home is set first in the start order, before any verticle is deployed.
        ServiceProperties.init(properties);
        vertx = Vertx.vertx();
        // This must run before the device type lookup below, which reads the local map
        // "devicemanagement.hmip.devicetypes"; without it, get returns null and the setup fails.
        ShareableDeviceTypeList.loadDeviceTypes(vertx, null);

        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(ACCESS_POINT_ID);
        accessPoint.setAddress("ABCDEF");
        // Key (1, 0x0107) and version 0x010000 select the type whose description listDevices
        // reports with SUBTYPE HmIP-PS.
        DeviceType switchActuator = vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
                .get(new DeviceTypeMapKey(1, 0x0107)).getDeviceTypeByVersion(0x010000);
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, (HMIPDeviceDescription) switchActuator.getDeviceDescription(), "123456", switchActuator);
        // The device is marked INCLUDED and linked to the access point in both directions before
        // both are published in the maps that the worker reads.
        device.setInclusionState(InclusionState.INCLUDED);
        device.setAccessPoint(accessPoint);
        accessPoint.addDevice(device);
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(ACCESS_POINT_ID, accessPoint);
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(DEVICE_ID, device);

        // Port 0 lets the worker bind a free port. The handler file goes into the temporary
        // folder, and the same config object is given to both verticles.
        JsonObject config = new JsonObject().put(LegacyAPIWorker.PORT_KEY, 0).put("maxRetry", 3)
                .put("handlerFile", home.resolve("LegacyService.handlers").toString());
        // The notification handler is deployed and awaited, with a 10 s limit, before the worker
        // is deployed, which gets 20 s.
        vertx.deployVerticle(new LegacyNotificationHandler(), new DeploymentOptions().setConfig(config)).toCompletionStage()
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        LegacyAPIWorker worker = new LegacyAPIWorker();
        vertx.deployVerticle(worker, new DeploymentOptions().setConfig(config)).toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
        // actualPort is read only after the deployment future has completed, so the listening port
        // is known by then.
        port = worker.actualPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing Vert.x undeploys both verticles; the wait is capped at 10 s.
        vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private static String value(String xml) {
        // Wraps markup as an XML-RPC value; string("x") gives "<value><string>x</string></value>".
        return "<value>" + xml + "</value>";
    }

    private static String string(String text) {
        return value("<string>" + text + "</string>");
    }

    /** Posts the methodCall to the worker and reads its methodResponse. */
    private static RpcResponse call(String method, String... params) throws Exception {
        // The params come in already wrapped as values, so each one is only enclosed in a param
        // element here.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
        for (String param : params) {
            xml.append("<param>").append(param).append("</param>");
        }
        xml.append("</params></methodCall>");
        // The call is posted to /RPC2 on the loopback address, and the code waits up to 30 s for
        // the whole response body.
        Buffer body = vertx.createHttpClient().request(HttpMethod.POST, port, "127.0.0.1", "/RPC2")
                .compose(request -> request.send(xml.toString()).compose(response -> response.body()))
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        // parseMethodResponse gives either a successful result or a fault with its error code.
        return new XmlRpcParser(new ByteArrayInputStream(body.getBytes()), null).parseMethodResponse();
    }

    private static boolean containsAddress(Object[] descriptions, String address) {
        for (Object description : descriptions) {
            // Each entry is cast to RpcStruct, and the call is made on the address, so an entry
            // without ADDRESS counts as no match.
            if (address.equals(((RpcStruct) description).get("ADDRESS"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void listDevicesAnswersTheDeviceAndItsChannels() throws Exception {
        RpcResponse response = call("listDevices");
        assertTrue(response.isSuccess(), () -> String.valueOf(response.getErrorCause()));
        // listDevices returns one flat array that holds the device description and its channel
        // descriptions, so both the device address and "<id>:1" appear in it.
        Object[] devices = (Object[]) response.getResult();
        assertTrue(containsAddress(devices, DEVICE_ID));
        assertTrue(containsAddress(devices, DEVICE_ID + ":1"));
        for (Object description : devices) {
            if (DEVICE_ID.equals(((RpcStruct) description).get("ADDRESS"))) {
                // Only the device's own entry carries the SUBTYPE that is checked; channel entries
                // are skipped.
                assertEquals("HmIP-PS", ((RpcStruct) description).get("SUBTYPE"));
            }
        }
    }

    @Test
    void getParamsetDescriptionDescribesTheChannelParameters() throws Exception {
        // Channel 3's VALUES set is expected to describe STATE as a BOOL parameter.
        RpcResponse response = call("getParamsetDescription", string(DEVICE_ID + ":3"), string("VALUES"));
        assertTrue(response.isSuccess(), () -> String.valueOf(response.getErrorCause()));
        RpcStruct state = (RpcStruct) ((RpcStruct) response.getResult()).get("STATE");
        assertNotNull(state);
        assertEquals("BOOL", state.get("TYPE"));
    }

    @Test
    void unknownMethodAndUnknownDeviceAreFaults() throws Exception {
        RpcResponse unknownMethod = call("noSuchMethod");
        assertFalse(unknownMethod.isSuccess());
        // A method that is not registered gives the dispatcher's method-not-found fault code.
        assertEquals(RpcMethodDispatcher.FAULT_METHOD_NOT_FOUND, unknownMethod.getErrorCode());

        // This address is in neither shared map, so the lookup fails with the unknown-device fault
        // and not with a method error.
        RpcResponse unknownDevice = call("getParamsetDescription", string("0000000000000000000000:1"), string("VALUES"));
        assertFalse(unknownDevice.isSuccess());
        assertEquals(NotificationUtil.FAULT_UNKNOWN_DEVICE, unknownDevice.getErrorCode());
    }

    @Test
    void multicallRunsEachCall() throws Exception {
        // Each multicall entry is a struct with methodName and a params array, here empty.
        String listDevices = value("<struct><member><name>methodName</name>" + string("listDevices") + "</member><member><name>params</name>"
                + value("<array><data></data></array>") + "</member></struct>");
        String unknown = value("<struct><member><name>methodName</name>" + string("noSuchMethod") + "</member><member><name>params</name>"
                + value("<array><data></data></array>") + "</member></struct>");
        // The multicall as a whole succeeds even though one of its calls fails.
        RpcResponse response = call("system.multicall", value("<array><data>" + listDevices + unknown + "</data></array>"));
        assertTrue(response.isSuccess(), () -> String.valueOf(response.getErrorCause()));
        Object[] results = (Object[]) response.getResult();
        assertEquals(2, results.length);
        // A successful inner result is wrapped in a one-element array, so results[0][0] is the
        // device list; a failed inner call comes back as a struct with faultCode.
        assertTrue(containsAddress((Object[]) ((Object[]) results[0])[0], DEVICE_ID));
        assertEquals(RpcMethodDispatcher.FAULT_METHOD_NOT_FOUND, ((RpcStruct) results[1]).get("faultCode"));
    }
}
