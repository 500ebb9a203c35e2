/*
 * Holds one outgoing call: the Java Method it came from, the remote method name, its arguments and
 * an identifier. The constructors without an identifier use the current time in milliseconds. The
 * forms without arguments store an empty array, so args is non-null there.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class RpcRequest {

	/**
	 * An array passed as args is stored as that same array, not copied.
	 */
	public RpcRequest(Method method, String methodName, Object... args) {
		this(System.currentTimeMillis(), method, methodName, args);
	}

	public RpcRequest(Method method, String methodName) {
		this(System.currentTimeMillis(), method, methodName);
	}

	/**
	 * The empty array lets serialization emit an empty params element without special handling.
	 */
	public RpcRequest(Object identifier, Method method, String methodName) {

		this.identifier = identifier;
		this.method = method;
		this.methodName = methodName;
		this.args = new Object[0];
	}

	public RpcRequest(Object identifier, Method method, String methodName, Object... args) {
		this.identifier = identifier;
		this.method = method;
		this.methodName = methodName;
		this.args = args;
	}

	/**
	 * These fields are marked with the RpcMember names methodName and params.
	 */
	@RpcMember(value = "methodName")
	private final String methodName;
	@RpcMember(value = "params")
	private final Object[] args;

	private final Method method;
	private final Object identifier;

	public Method getMethod() {
		return this.method;
	}

	public String getMethodName() {
		return this.methodName;
	}

	public Object[] getArgs() {
		return this.args;
	}

	public Object getIdentifier() {
		return this.identifier;
	}

	@Override
	public String toString() {
		// A null args array prints as null; otherwise its elements are listed.
		return "RpcRequest{" + "methodName='" + this.methodName + '\'' + ", args=" + (this.args == null ? null : Arrays.asList(this.args)) + ", identifier=" + this.identifier + '}';
	}

}
