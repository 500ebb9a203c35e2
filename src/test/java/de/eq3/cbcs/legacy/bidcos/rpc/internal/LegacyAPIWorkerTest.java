package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcParser;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the BidCos-RPC server as the program joins it: the running {@link LegacyAPIWorker} and
 * {@link LegacyNotificationHandler} on a real Vert.x, called over HTTP with XML-RPC.
 */
class LegacyAPIWorkerTest {

    private static final String ACCESS_POINT_ID = "3014F711A0000000000000AA";
    private static final String DEVICE_ID = "3014F711A0000000000000BB";

    private static Vertx vertx;
    private static int port;
    private static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        home = Files.createTempDirectory("legacy-api");
        Properties properties = new Properties();
        properties.setProperty("Persistence.Home", home.resolve("persistence").toString());
        ServiceProperties.init(properties);
        vertx = Vertx.vertx();
        ShareableDeviceTypeList.loadDeviceTypes(vertx, null);

        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(ACCESS_POINT_ID);
        accessPoint.setAddress("ABCDEF");
        DeviceType switchActuator = vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
                .get(new DeviceTypeMapKey(1, 0x0107)).getDeviceTypeByVersion(0x010000);
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, (HMIPDeviceDescription) switchActuator.getDeviceDescription(), "123456", switchActuator);
        device.setInclusionState(InclusionState.INCLUDED);
        device.setAccessPoint(accessPoint);
        accessPoint.addDevice(device);
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(ACCESS_POINT_ID, accessPoint);
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(DEVICE_ID, device);

        JsonObject config = new JsonObject().put(LegacyAPIWorker.PORT_KEY, 0).put("maxRetry", 3)
                .put("handlerFile", home.resolve("LegacyService.handlers").toString());
        vertx.deployVerticle(new LegacyNotificationHandler(), new DeploymentOptions().setConfig(config)).toCompletionStage()
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        LegacyAPIWorker worker = new LegacyAPIWorker();
        vertx.deployVerticle(worker, new DeploymentOptions().setConfig(config)).toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
        port = worker.actualPort();
    }

    @AfterAll
    static void stop() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private static String value(String xml) {
        return "<value>" + xml + "</value>";
    }

    private static String string(String text) {
        return value("<string>" + text + "</string>");
    }

    /** Posts the methodCall to the worker and reads its methodResponse. */
    private static RpcResponse call(String method, String... params) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
        for (String param : params) {
            xml.append("<param>").append(param).append("</param>");
        }
        xml.append("</params></methodCall>");
        Buffer body = vertx.createHttpClient().request(HttpMethod.POST, port, "127.0.0.1", "/RPC2")
                .compose(request -> request.send(xml.toString()).compose(response -> response.body()))
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        return new XmlRpcParser(new ByteArrayInputStream(body.getBytes()), null).parseMethodResponse();
    }

    private static boolean containsAddress(Object[] descriptions, String address) {
        for (Object description : descriptions) {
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
        Object[] devices = (Object[]) response.getResult();
        assertTrue(containsAddress(devices, DEVICE_ID));
        assertTrue(containsAddress(devices, DEVICE_ID + ":1"));
        for (Object description : devices) {
            if (DEVICE_ID.equals(((RpcStruct) description).get("ADDRESS"))) {
                assertEquals("HmIP-PS", ((RpcStruct) description).get("SUBTYPE"));
            }
        }
    }

    @Test
    void getParamsetDescriptionDescribesTheChannelParameters() throws Exception {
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
        assertEquals(RpcMethodDispatcher.FAULT_METHOD_NOT_FOUND, unknownMethod.getErrorCode());

        RpcResponse unknownDevice = call("getParamsetDescription", string("0000000000000000000000:1"), string("VALUES"));
        assertFalse(unknownDevice.isSuccess());
        assertEquals(NotificationUtil.FAULT_UNKNOWN_DEVICE, unknownDevice.getErrorCode());
    }

    @Test
    void multicallRunsEachCall() throws Exception {
        String listDevices = value("<struct><member><name>methodName</name>" + string("listDevices") + "</member><member><name>params</name>"
                + value("<array><data></data></array>") + "</member></struct>");
        String unknown = value("<struct><member><name>methodName</name>" + string("noSuchMethod") + "</member><member><name>params</name>"
                + value("<array><data></data></array>") + "</member></struct>");
        RpcResponse response = call("system.multicall", value("<array><data>" + listDevices + unknown + "</data></array>"));
        assertTrue(response.isSuccess(), () -> String.valueOf(response.getErrorCause()));
        Object[] results = (Object[]) response.getResult();
        assertEquals(2, results.length);
        assertTrue(containsAddress((Object[]) ((Object[]) results[0])[0], DEVICE_ID));
        assertEquals(RpcMethodDispatcher.FAULT_METHOD_NOT_FOUND, ((RpcStruct) results[1]).get("faultCode"));
    }

    @Test
    void theRpcClientOfTheBidCosDispatcherReadsTheDeviceDescriptions() throws Exception {
        Path configDir = Files.createDirectories(home.resolve("dispatcher"));
        Files.writeString(configDir.resolve("InterfacesList.xml"), "<interfaces><ipc><name>HmIP-RF</name><url>xmlrpc://127.0.0.1:" + port
                + "</url></ipc></interfaces>");
        BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(configDir.toString(), "UTF-8");
        List<DeviceDescription> devices = dispatcher.listDevices();
        assertTrue(devices.stream().anyMatch(device -> DEVICE_ID.equals(device.getAddress()) && device.getChildren().length == 5));
        assertEquals(DEVICE_ID + ":3", dispatcher.getDeviceInfo(DEVICE_ID + ":3").getAddress());
    }

    @Test
    void initRegistersACallbackServerThatGetsTheDevicesAndEvents() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer callbackServer = vertx.createHttpServer().requestHandler(request -> request.body().onSuccess(body -> {
            XmlRpcParser.MethodCall call = new XmlRpcParser(new ByteArrayInputStream(body.getBytes()), null).parseMethodCall();
            Object[] params = call.getParams();
            received.add(call.getMethodName() + (params.length > 2 ? " " + params[1] + " " + params[2] + " " + params[3] : ""));
            String result = "listDevices".equals(call.getMethodName()) ? "<array><data></data></array>" : "";
            request.response().end("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + result
                    + "</value></param></params></methodResponse>");
        })).listen(0).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

        RpcResponse init = call("init", string("http://127.0.0.1:" + callbackServer.actualPort()), string("test-ccu"));
        assertTrue(init.isSuccess(), () -> String.valueOf(init.getErrorCause()));
        waitFor(() -> received.contains("newDevices") && vertx.sharedData().getLocalMap("legacy.clients").containsKey("test-ccu"));
        assertTrue(received.contains("listDevices"));

        Map<String, Object> values = new HashMap<>();
        values.put("STATE", Boolean.TRUE);
        DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(ACCESS_POINT_ID, DEVICE_ID, 3, "event", -1,
                BackendNotificationType.RECEIVED_STATUS_DATA, values);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        waitFor(() -> received.contains("event " + DEVICE_ID + ":3 STATE true"));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
