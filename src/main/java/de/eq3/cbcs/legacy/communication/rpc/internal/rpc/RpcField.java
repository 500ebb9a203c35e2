/*
 * Pairs a reflected field with the struct member name it is written under, and turns reflective
 * failures on read and write into RpcSerializationException. The constructor makes the field
 * accessible once, so private fields can be read and set later without any further step.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;

import java.lang.reflect.Field;

/**
 * A field of an RPC object with the struct member name it is written as.
 */
public final class RpcField {

	private final String name;
	private final Field field;

	public RpcField(String name, Field field) {
		this.name = name;
		this.field = field;
		this.field.setAccessible(true);
	}

	public String getName() {
		return this.name;
	}

	public Class<?> getType() {
		return this.field.getType();
	}

	public Object getValue(Object owner) throws RpcSerializationException {
		try {
			return this.field.get(owner);
		} catch (IllegalAccessException e) {
			throw new RpcSerializationException("Field " + this.name + " could not be read", e);
		}
	}

	public void setValue(Object owner, Object value) throws RpcSerializationException {
		try {
			this.field.set(owner, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new RpcSerializationException("Field " + this.name + " could not be set", e);
		}
	}
}
