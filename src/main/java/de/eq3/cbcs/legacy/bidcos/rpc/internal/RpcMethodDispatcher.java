/*
 * Turns each XML-RPC request from the event bus into a reflective call on one service object and
 * replies with the serialized methodResponse. The constructor groups methods by RPC name; handle
 * moves each request to a worker thread, where process parses it, call resolves the name, select
 * picks an overload by argument count, and the converted arguments are invoked. Every
 * RuntimeException on that path becomes a fault inside the reply bytes. The method map is written
 * only in the constructor, so the parallel calls only read it.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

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

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

/**
 * Answers the XML-RPC requests that {@link BasicAPIHttpVertxHandler} puts on the event bus with the methods of one
 * service object: the method whose RPC name ({@link RpcMethod}, else its Java name) and argument count fit (missing
 * trailing arguments are null), system.multicall and system.listMethods; an exception becomes a fault.
 */
public class RpcMethodDispatcher implements Handler<Message<JsonObject>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RpcMethodDispatcher.class);

    /**
     * Fault returned when neither a service method nor a built-in system method has the requested
     * name.
     */
    public static final int FAULT_METHOD_NOT_FOUND = -32601;

    /**
     * Fault for a wrong argument count, for arguments that cannot be converted or that reflection
     * rejects, and for malformed multicall input.
     */
    public static final int FAULT_INVALID_PARAMS = -32602;

    public static final int FAULT_PARSE_ERROR = -32700;

    private static final String MULTICALL = "system.multicall";
    private static final String LIST_METHODS = "system.listMethods";

    private final Vertx vertx;
    private final Object service;
    private final String encoding;
    /**
     * All methods sharing one RPC name sit in one list, so overloads with different argument
     * counts compete in select; the TreeMap keeps the system.listMethods output sorted.
     */
    private final Map<String, List<Method>> methods = new TreeMap<>();

    /**
     * @param methods
     *            the methods of the service that are called over XML-RPC
     */
    public RpcMethodDispatcher(Vertx vertx, Object service, Collection<Method> methods, String encoding) {
        this.vertx = vertx;
        this.service = service;
        this.encoding = encoding;
        for (Method method : methods) {
            this.methods.computeIfAbsent(rpcName(method), name -> new ArrayList<>()).add(method);
        }
    }

    /**
     * @return the {@link RpcMethod} name of the method, else its Java name
     */
    public static String rpcName(Method method) {
        RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
        return rpcMethod != null ? rpcMethod.value() : method.getName();
    }

    /**
     * @return the methods of the type that carry an {@link RpcMethod} name
     */
    public static List<Method> annotatedMethods(Class<?> type) {
        List<Method> annotated = new ArrayList<>();
        // getMethods covers only public methods, inherited ones included, so annotated non-public
        // methods are never dispatched.
        for (Method method : type.getMethods()) {
            if (method.getAnnotation(RpcMethod.class) != null) {
                annotated.add(method);
            }
        }
        return annotated;
    }

    @Override
    public void handle(Message<JsonObject> message) {
        // Request and reply carry the raw XML bytes under the same key.
        byte[] request = message.body().getBinary("legacy.api.data");
        // a call may wait for the backend: run it off the event loop, calls in parallel
        vertx.<byte[]>executeBlocking(() -> process(request), false).onComplete(result -> {
            // Only what process lets through reaches the else branch, such as an exception from
            // serializing the response or an Error; faults of the called method are already
            // encoded in the reply bytes.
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
            // Only a request the parser cannot read gets -32700; conversion errors inside call are
            // rethrown as -32602 first.
            response = RpcResponse.failure(FAULT_PARSE_ERROR, e);
        } catch (RuntimeException e) {
            response = failure(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XmlRpcSerializer(out, RpcMemberFieldAccess.INSTANCE, encoding).serializeResponse(response, encoding);
        return out.toByteArray();
    }

    /**
     * An RpcRemoteException keeps its own fault code; anything else becomes -1, with toString as
     * the text when the message is null, e.g. a bare NullPointerException yields
     * java.lang.NullPointerException.
     */
    private static RpcResponse failure(Throwable e) {
        if (e instanceof RpcRemoteException) {
            return RpcResponse.failure(((RpcRemoteException) e).getFaultCode(), e);
        }
        logger.debug("XML-RPC call failed", e);
        return RpcResponse.failure(-1, new RpcException(e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    private Object call(String methodName, Object[] params) {
        // This is checked before the map lookup, so a service method named system.multicall can
        // never be reached.
        if (MULTICALL.equals(methodName)) {
            return multicall(params);
        }
        List<Method> candidates = methods.get(methodName);
        // The built-in list answers only when no service method claims the name; it returns the
        // sorted service names followed by system.listMethods and system.multicall.
        if (candidates == null && LIST_METHODS.equals(methodName)) {
            List<String> names = new ArrayList<>(methods.keySet());
            names.add(LIST_METHODS);
            names.add(MULTICALL);
            return names.toArray(new String[0]);
        }
        if (candidates == null) {
            throw new RpcRemoteException("Method not found: " + methodName, String.valueOf(FAULT_METHOD_NOT_FOUND), FAULT_METHOD_NOT_FOUND);
        }
        Method method = select(candidates, params.length);
        if (method == null) {
            throw new RpcRemoteException("Invalid number of arguments for " + methodName, String.valueOf(FAULT_INVALID_PARAMS), FAULT_INVALID_PARAMS);
        }
        Class<?>[] types = method.getParameterTypes();
        // The array is sized to the method, not the request: a (String, Boolean) method called
        // with one argument gets [converted, null], a null that select allowed because it rejects
        // primitive gaps.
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
            // Unwrapping lets the service's RpcRemoteException reach failure with its own fault
            // code; any other cause, even an Error, is wrapped in RpcException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RpcException(cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // Reflection refused the converted values, for example on a type mismatch or a null
            // for a primitive parameter.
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
            // An exact count wins at once, in candidate order, even if a longer candidate was
            // already kept as best.
            if (types.length == argumentCount) {
                return method;
            }
            // Methods with fewer parameters than arguments are never chosen; among the longer
            // ones, the strict comparison keeps the earliest of equal length.
            if (types.length > argumentCount && (best == null || types.length < best.getParameterCount())) {
                boolean nullable = true;
                for (int i = argumentCount; i < types.length; i++) {
                    // A primitive cannot hold the null that fills a missing argument; with
                    // f(String, int) and f(String, String, String) and one argument, the first is
                    // rejected and the second returned.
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
        // The only accepted parameter is a single array of call structs.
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
                // A nested multicall fails only its own entry; the other entries still run.
                if (MULTICALL.equals(name)) {
                    throw new RpcRemoteException("Recursive system.multicall", String.valueOf(FAULT_INVALID_PARAMS), FAULT_INVALID_PARAMS);
                }
                // Each success is wrapped in a one-element array; missing or non-array params mean
                // zero arguments, and a missing methodName is looked up as the string null.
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
