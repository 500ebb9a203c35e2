package de.eq3.cbcs.legacy.communication.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the RPC method that a Java method serves or calls.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RpcMethod {

	/** The RPC method name, "NA" for the Java method name. */
	String value() default "NA";

	/** A failing call of a void method is only logged. */
	boolean ignoreException() default false;
}
