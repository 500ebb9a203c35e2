/*
 * Turns calls on a Java interface into remote procedure calls. proxy wraps an interface around
 * this handler, and invoke maps each call to an RpcRequest with its remote name and flattened
 * arguments. sendRequest hands the request to the transport with the processor and encoding given
 * at construction. A successful response supplies the return value. A failed one rethrows its
 * error cause, unless the method is void and annotated to ignore exceptions, in which case the
 * failure is logged and null is returned.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;

public final class RpcClient implements InvocationHandler {

	public RpcClient(IRpcTransport transport, IRequestResponseProcessor processor, String encoding) {
		this.transport = transport;
		this.processor = processor;
		this.encoding = encoding;
	}

	@Override
	public Object invoke(Object proxy, final Method method, Object[] args) throws Throwable {
		// The name comes from the RpcMethod annotation when present, otherwise from the Java
		// method name.
		final String methodName = methodName(method);

		// Handled varargs.
		final Parameter[] params = method.getParameters();
		// Spreads a trailing varargs array into the argument list so that each element becomes its
		// own param. For f(String a, Object... rest) called as f("x", 1, 2), args arrive as ["x",
		// [1, 2]]. newParams then has 2 + 2 - 1 = 3 slots and ends as ["x", 1, 2].
		if (params.length != 0 && params[params.length - 1].isVarArgs()) {
			final int varArgsIndex = params.length - 1;
			Object[] newParams = new Object[args.length + ((Object[]) args[varArgsIndex]).length - 1];
			System.arraycopy(args, 0, newParams, 0, varArgsIndex);
			System.arraycopy(args[varArgsIndex], 0, newParams, varArgsIndex, ((Object[]) args[varArgsIndex]).length);
			args = newParams;
		}

		// For a method without parameters the proxy passes null args, which serializeParams writes
		// as an empty params element.
		final RpcRequest request = new RpcRequest(method, methodName, args);

		return sendRequest(request);
	}

	private Object sendRequest(RpcRequest request) throws Throwable {
		final RpcResponse response = this.transport.sendRequest(this.processor, request, this.encoding);

		if (response.isSuccess()) {
			return response.getResult();
		} else if (ignoreException(request.getMethod())) {
			log.warn("Exception while calling {} with message {} ignored, since marked as such.", request.getMethod().getName(), response.getErrorCause().getMessage());
			return null;
		}
		// The cause is rethrown unchanged, so the caller sees the remote error rather than a
		// wrapper.
		throw response.getErrorCause();

	}

	public String[] listMethods() throws RpcException {
		try {
			// Uses this class's own listMethods as the request's Method. Its return type is
			// String[], so ignoreException never suppresses a failure here, and any failure,
			// including a result of another type, is wrapped in RpcException.
			final Method method = getClass().getDeclaredMethod("listMethods");
			RpcRequest request = new RpcRequest(method, "system.listMethods");
			return (String[]) sendRequest(request);
		} catch (Throwable t) {
			throw new RpcException(t);
		}
	}

	public IRequestResponseProcessor processor() {
		return this.processor;
	}

	public IRpcTransport transport() {
		return this.transport;
	}

	public <T, A extends T> A proxy(Class<T> proxyType) {
		@SuppressWarnings("unchecked")
		A returnVal = (A) Proxy.newProxyInstance(proxyType.getClassLoader(), new Class<?>[] { proxyType }, this);
		return returnVal;
	}

	private String methodName(Method method) {
		final RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
		// "NA" in the annotation value means no remote name was given, so the Java name is used.
		if (rpcMethod == null || rpcMethod.value().equals("NA")) {
			return method.getName();
		}
		return rpcMethod.value();
	}

	private boolean ignoreException(Method method) {
		// Only void methods may swallow errors, because a non-void caller needs a value.
		if (!method.getReturnType().equals(Void.TYPE)) {
			return false;
		}

		final RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
		return rpcMethod != null && rpcMethod.ignoreException();
	}

	private final static IEQ3Logger log = EQ3LoggerFactory.getLogger(RpcClient.class);

	private final IRpcTransport transport;
	private final IRequestResponseProcessor processor;
	private final String encoding;

}
