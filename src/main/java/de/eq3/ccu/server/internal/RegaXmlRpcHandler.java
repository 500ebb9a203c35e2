package de.eq3.ccu.server.internal;

import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcParser;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcSerializer;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcMemberFieldAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcValueConverter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.ccu.virtualdevice.service.internal.rega.IRegaServer;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the XML-RPC calls of ReGa on the virtual devices' interface with VirtualDeviceHandlerRega, in the
 * BidCos-RPC server's way: the HTTP front (BasicAPIHttpVertxHandler) puts each request on the event bus
 * ("legacy.api.data"), this handler calls the method off the event loop and replies the methodResponse.
 */
public class RegaXmlRpcHandler implements Handler<Message<JsonObject>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RegaXmlRpcHandler.class);

	private static final int FAULT_METHOD_NOT_FOUND = -32601;
	private static final int FAULT_INVALID_PARAMS = -32602;
	private static final int FAULT_PARSE_ERROR = -32700;

	private final Vertx vertx;
	private final VirtualDeviceHandlerRega handler;
	private final String encoding;
	private final Map<String, List<Method>> methods = new HashMap<>();

	public RegaXmlRpcHandler(Vertx vertx, VirtualDeviceHandlerRega handler, String encoding) {
		this.vertx = vertx;
		this.handler = handler;
		this.encoding = encoding;
		List<String> names = new ArrayList<>(Arrays.asList(handler.systemListMethods()));
		names.add("system.methodHelp");
		for (Method method : IRegaServer.class.getMethods()) {
			names.add(method.getName());
		}
		for (Method method : VirtualDeviceHandlerRega.class.getMethods()) {
			String name = rpcName(method);
			if (names.contains(name)) {
				methods.computeIfAbsent(name, key -> new ArrayList<>()).add(method);
			}
		}
	}

	private static String rpcName(Method method) {
		RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
		if (rpcMethod != null && !"NA".equals(rpcMethod.value())) {
			return rpcMethod.value();
		}
		if (method.getName().startsWith("system")) {
			return "system." + Character.toLowerCase(method.getName().charAt(6)) + method.getName().substring(7);
		}
		return method.getName();
	}

	@Override
	public void handle(Message<JsonObject> message) {
		byte[] request = message.body().getBinary("legacy.api.data");
		vertx.<byte[]>executeBlocking(() -> process(request), false).onComplete(result -> {
			if (result.succeeded()) {
				message.reply(new JsonObject().put("legacy.api.data", result.result()));
			} else {
				logger.error("The XML-RPC request of ReGa could not be answered", result.cause());
				message.fail(500, String.valueOf(result.cause().getMessage()));
			}
		});
	}

	private byte[] process(byte[] request) throws Exception {
		RpcResponse response;
		try {
			XmlRpcParser.MethodCall call = new XmlRpcParser(new ByteArrayInputStream(request), null).parseMethodCall();
			logger.debug("ReGa XML-RPC call " + call.getMethodName());
			response = RpcResponse.success(call(call.getMethodName(), call.getParams()));
		} catch (RpcSerializationException e) {
			response = RpcResponse.failure(FAULT_PARSE_ERROR, e);
		} catch (RpcRemoteException e) {
			response = RpcResponse.failure(e.getFaultCode(), e);
		} catch (RuntimeException e) {
			logger.debug("ReGa XML-RPC call failed", e);
			response = RpcResponse.failure(-1, new RpcException(e.getMessage() == null ? e.toString() : e.getMessage()));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmlRpcSerializer(out, RpcMemberFieldAccess.INSTANCE, encoding).serializeResponse(response, encoding);
		return out.toByteArray();
	}

	private Object call(String methodName, Object[] params) {
		List<Method> candidates = methods.get(methodName);
		if (candidates == null) {
			throw new RpcRemoteException("Method not found: " + methodName, String.valueOf(FAULT_METHOD_NOT_FOUND), FAULT_METHOD_NOT_FOUND);
		}
		Method method = null;
		for (Method candidate : candidates) {
			int count = candidate.getParameterCount();
			if (count == params.length || (count > params.length && (method == null || count < method.getParameterCount()))) {
				method = candidate;
			}
		}
		if (method == null) {
			throw new RpcRemoteException("Invalid number of arguments for " + methodName, String.valueOf(FAULT_INVALID_PARAMS), FAULT_INVALID_PARAMS);
		}
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		try {
			for (int i = 0; i < params.length && i < types.length; i++) {
				args[i] = RpcValueConverter.convert(params[i], types[i]);
			}
			return method.invoke(handler, args);
		} catch (RpcSerializationException | IllegalAccessException | IllegalArgumentException e) {
			throw new RpcRemoteException("Invalid arguments for " + methodName + ": " + e.getMessage(), String.valueOf(FAULT_INVALID_PARAMS),
					FAULT_INVALID_PARAMS);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RpcException(cause);
		}
	}
}
