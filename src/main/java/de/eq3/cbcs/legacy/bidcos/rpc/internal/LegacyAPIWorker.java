package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.ExtendedLegacyServiceHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.IExtendedServiceApi;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.contract.WaitForConditions;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * The BidCos-RPC server: serves XML-RPC over HTTP on the port "Legacy.Port" (2010, the port of HmIP-RF on a CCU),
 * hands each request body to "legacy.api", calls the {@link IExtendedServiceApi} method whose {@link RpcMethod} name
 * and argument count fit (missing trailing arguments are null) and answers with the methodResponse or a fault. It
 * serves system.multicall and system.listMethods, and the registrations on "legacy.interface.registration".
 */
@WaitForConditions(value = {
        @WaitForCondition("persistent.data.loaded"), @WaitForCondition("connector.open")
})
public class LegacyAPIWorker extends AbstractVerticle implements Handler<Message<JsonObject>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyAPIWorker.class);

    /** Settings key of the XML-RPC port. */
    public static final String PORT_KEY = "Legacy.Port";
    /** The port of HmIP-RF on a CCU. */
    public static final int DEFAULT_PORT = 2010;

    private RpcMethodDispatcher dispatcher;
    private HttpServer httpServer;

    @Override
    @EnsuresCondition("legacy.api.worker")
    public void start(Promise<Void> startPromise) throws Exception {
        JsonObject config = config();
        String encoding = config.getString("Legacy.Encoding", ServiceProperties.get("Legacy.Encoding", "UTF-8"));
        int port = config.getInteger(PORT_KEY, ServiceProperties.getInt(PORT_KEY, DEFAULT_PORT));
        String handlerFile = config.getString("handlerFile", ServiceProperties.get("Persistence.Home") + "/../LegacyService.handlers");

        dispatcher = new RpcMethodDispatcher(vertx, new ExtendedLegacyServiceHandler(vertx),
                RpcMethodDispatcher.annotatedMethods(IExtendedServiceApi.class), encoding);

        LocalMap<String, LegacyBackendClient> backendClients = vertx.sharedData().getLocalMap("legacy.clients");
        InterfaceInitializer interfaceInitializer = new InterfaceInitializer(backendClients, LegacyNotificationHandler.getLegacyDeviceAddresses(vertx),
                encoding, handlerFile, config.getBoolean("callDeleteDevicesForChangedDevices", Boolean.FALSE), vertx);
        // the registration calls the client back: keep it off the event loop, in the order of the requests
        vertx.eventBus().<JsonObject>consumer("legacy.interface.registration", message -> vertx.executeBlocking(() -> {
            interfaceInitializer.handle(message);
            if ("load.interfaces".equals(message.body().getString("legacy.command"))) {
                deployNotificationHandlers(backendClients);
            }
            return null;
        }, true));
        vertx.eventBus().consumer("legacy.api", this);

        httpServer = vertx.createHttpServer();
        httpServer.requestHandler(new BasicAPIHttpVertxHandler(vertx)).listen(port).onComplete(result -> {
            if (result.succeeded()) {
                logger.info("SYSTEM: {} serves XML-RPC on port {}", getClass().getSimpleName(), result.result().actualPort());
                Condition.fulfilled(this);
                startPromise.complete();
            } else {
                startPromise.fail(result.cause());
            }
        });
    }

    /**
     * The clients loaded from the handler file registered before this start: deploys the handler that sends them
     * their notifications (init deploys it for a new registration).
     */
    private void deployNotificationHandlers(LocalMap<String, LegacyBackendClient> backendClients) {
        for (String interfaceId : backendClients.keySet()) {
            DeploymentOptions options = new DeploymentOptions().setWorker(true).setWorkerPoolSize(2).setWorkerPoolName(interfaceId + "_WorkerPool")
                    .setConfig(config());
            vertx.deployVerticle(new LegacyBackendNotificationHandler(LegacyNotificationHandler.getInterfacSpecificLegacyBackendNotificationQueueName(
                    interfaceId)), options);
        }
    }

    /**
     * @return the port the XML-RPC server listens on
     */
    public int actualPort() {
        return httpServer.actualPort();
    }

    @Override
    public void handle(Message<JsonObject> message) {
        dispatcher.handle(message);
    }
}
