package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.ExtendedLegacyServiceHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.IExtendedServiceApi;
import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcParser;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcSerializer;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcMemberFieldAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcValueConverter;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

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

    /** XML-RPC fault code of an unknown method. */
    public static final int FAULT_METHOD_NOT_FOUND = -32601;
    /** XML-RPC fault code of arguments that fit no method. */
    public static final int FAULT_INVALID_PARAMS = -32602;
    /** XML-RPC fault code of a request that is no methodCall. */
    public static final int FAULT_PARSE_ERROR = -32700;

    private static final String MULTICALL = "system.multicall";
    private static final String LIST_METHODS = "system.listMethods";

    private final Map<String, List<Method>> methods = new TreeMap<>();

    private IExtendedServiceApi service;
    private String encoding;
    private HttpServer httpServer;

    @Override
    @EnsuresCondition("legacy.api.worker")
    public void start(Promise<Void> startPromise) throws Exception {
        JsonObject config = config();
        encoding = config.getString("Legacy.Encoding", ServiceProperties.get("Legacy.Encoding", "UTF-8"));
        int port = config.getInteger(PORT_KEY, ServiceProperties.getInt(PORT_KEY, DEFAULT_PORT));
        String handlerFile = config.getString("handlerFile", ServiceProperties.get("Persistence.Home") + "/../LegacyService.handlers");

        for (Method method : IExtendedServiceApi.class.getMethods()) {
            RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
            if (rpcMethod != null) {
                methods.computeIfAbsent(rpcMethod.value(), name -> new ArrayList<>()).add(method);
            }
        }
        service = new ExtendedLegacyServiceHandler(vertx);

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
        byte[] request = message.body().getBinary("legacy.api.data");
        // a call may wait for the backend: run it off the event loop, calls in parallel
        vertx.<byte[]>executeBlocking(() -> process(request), false).onComplete(result -> {
            if (result.succeeded()) {
                message.reply(new JsonObject().put("legacy.api.data", result.result()));
            } else {
                logger.error("The XML-RPC request could not be answered", result.cause());
                message.fail(500, String.valueOf(result.cause().getMessage()));
            }
        });
    }

    /**
     * Answers one XML-RPC methodCall with its methodResponse.
     */
    byte[] process(byte[] request) throws XMLStreamException {
        RpcResponse response;
        try {
            XmlRpcParser.MethodCall call = new XmlRpcParser(new ByteArrayInputStream(request), null).parseMethodCall();
            if (logger.isDebugEnabled()) {
                logger.debug("XML-RPC call " + call.getMethodName());
            }
            response = RpcResponse.success(call(call.getMethodName(), call.getParams()));
        } catch (RpcSerializationException e) {
            response = RpcResponse.failure(FAULT_PARSE_ERROR, e);
        } catch (RuntimeException e) {
            response = failure(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XmlRpcSerializer(out, RpcMemberFieldAccess.INSTANCE, encoding).serializeResponse(response, encoding);
        return out.toByteArray();
    }

    private static RpcResponse failure(Throwable e) {
        if (e instanceof RpcRemoteException) {
            return RpcResponse.failure(((RpcRemoteException) e).getFaultCode(), e);
        }
        logger.debug("XML-RPC call failed", e);
        return RpcResponse.failure(-1, new RpcException(e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    private Object call(String methodName, Object[] params) {
        if (MULTICALL.equals(methodName)) {
            return multicall(params);
        }
        if (LIST_METHODS.equals(methodName)) {
            List<String> names = new ArrayList<>(methods.keySet());
            names.add(LIST_METHODS);
            names.add(MULTICALL);
            return names.toArray(new String[0]);
        }
        List<Method> candidates = methods.get(methodName);
        if (candidates == null) {
            throw new RpcRemoteException("Method not found: " + methodName, String.valueOf(FAULT_METHOD_NOT_FOUND), FAULT_METHOD_NOT_FOUND);
        }
        Method method = select(candidates, params.length);
        if (method == null) {
            throw new RpcRemoteException("Invalid number of arguments for " + methodName, String.valueOf(FAULT_INVALID_PARAMS), FAULT_INVALID_PARAMS);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < params.length; i++) {
                args[i] = RpcValueConverter.convert(params[i], types[i]);
            }
        } catch (RpcSerializationException e) {
            throw new RpcRemoteException("Invalid arguments for " + methodName + ": " + e.getMessage(), String.valueOf(FAULT_INVALID_PARAMS),
                    FAULT_INVALID_PARAMS);
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RpcException(cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new RpcRemoteException("Invalid arguments for " + methodName, String.valueOf(FAULT_INVALID_PARAMS), FAULT_INVALID_PARAMS);
        }
    }

    /**
     * @return the method with exactly the given argument count, else the shortest one whose missing trailing
     *         arguments can be null
     */
    private static Method select(List<Method> candidates, int argumentCount) {
        Method best = null;
        for (Method method : candidates) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length == argumentCount) {
                return method;
            }
            if (types.length > argumentCount && (best == null || types.length < best.getParameterCount())) {
                boolean nullable = true;
                for (int i = argumentCount; i < types.length; i++) {
                    nullable &= !types[i].isPrimitive();
                }
                if (nullable) {
                    best = method;
                }
            }
        }
        return best;
    }

    /**
     * Runs each call of the array; a result is returned as a one-element array, a failure as a fault struct.
     */
    private Object[] multicall(Object[] params) {
        if (params.length != 1 || !(params[0] instanceof Object[])) {
            throw new RpcRemoteException("system.multicall expects an array of calls", String.valueOf(FAULT_INVALID_PARAMS), FAULT_INVALID_PARAMS);
        }
        Object[] calls = (Object[]) params[0];
        Object[] results = new Object[calls.length];
        for (int i = 0; i < calls.length; i++) {
            try {
                if (!(calls[i] instanceof Map)) {
                    throw new RpcRemoteException("A call of system.multicall must be a struct", String.valueOf(FAULT_INVALID_PARAMS),
                            FAULT_INVALID_PARAMS);
                }
                Map<?, ?> call = (Map<?, ?>) calls[i];
                Object name = call.get("methodName");
                Object callParams = call.get("params");
                if (MULTICALL.equals(name)) {
                    throw new RpcRemoteException("Recursive system.multicall", String.valueOf(FAULT_INVALID_PARAMS), FAULT_INVALID_PARAMS);
                }
                results[i] = new Object[] { call(String.valueOf(name), callParams instanceof Object[] ? (Object[]) callParams : new Object[0]) };
            } catch (RuntimeException e) {
                RpcResponse failure = failure(e);
                RpcStruct fault = new RpcStruct();
                fault.put("faultCode", failure.getErrorCode());
                fault.put("faultString", failure.getErrorCause().getMessage());
                results[i] = fault;
            }
        }
        return results;
    }
}
