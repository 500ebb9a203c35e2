/*
 * Converts a value read from XML-RPC into a declared Java type by trying cases in order. A value
 * that already fits is returned as is, an empty string becomes null, arrays are converted element
 * by element, numbers are narrowed or widened, and maps become objects. Map subtypes get the
 * struct through a constructor that takes an RpcStruct. Other classes are built with their
 * no-argument constructor, and each RpcMember field listed by RpcMemberFieldAccess is filled with
 * a recursively converted member. Anything else raises RpcSerializationException.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Turns read XML-RPC values (RpcStruct, Object[], Integer, ...) into the Java types that a method declares:
 * typed arrays, RPC objects with {@link de.eq3.cbcs.legacy.communication.rpc.RpcMember} fields, struct classes
 * with a Map constructor, and the numeric wrappers.
 */
public final class RpcValueConverter {

	private RpcValueConverter() {
	}

	public static Object convert(Object value, Class<?> type) throws RpcSerializationException {
		// A null value or type, or a void return type, passes through unchanged, so a void result
		// needs no special case.
		if (value == null || type == null || type == Void.TYPE) {
			return value;
		}
		// The type is wrapped first because isInstance is always false for a primitive class:
		// int.class rejects a boxed 5, while Integer.class accepts it.
		Class<?> target = wrap(type);
		if (target.isInstance(value)) {
			return value;
		}
		// Comes after isInstance, so a String target keeps "" as it is; for every other target ""
		// becomes null.
		if ("".equals(value)) {
			// XmlRpcSerializer writes null as an empty value, which reads as an empty string
			return null;
		}
		// Example: Object[]{1, 2} for int[] creates an int[2]; each element is converted to int,
		// passes as Integer, and Array.set unboxes it.
		if (target.isArray() && value instanceof Object[]) {
			Object[] source = (Object[]) value;
			Object array = Array.newInstance(target.getComponentType(), source.length);
			for (int i = 0; i < source.length; i++) {
				Array.set(array, i, convert(source[i], target.getComponentType()));
			}
			return array;
		}
		// Example: Integer 5 for a long parameter becomes Long 5, and Double 2.7 for an int
		// becomes 2, because intValue truncates.
		if (value instanceof Number) {
			Number number = (Number) value;
			if (target == Integer.class) {
				return number.intValue();
			} else if (target == Long.class) {
				return number.longValue();
			} else if (target == Double.class) {
				return number.doubleValue();
			}
		}
		if (value instanceof Map) {
			return toObject((Map<?, ?>) value, target);
		}
		throw new RpcSerializationException("Value " + value + " does not fit " + type.getName());
	}

	private static Object toObject(Map<?, ?> struct, Class<?> target) throws RpcSerializationException {
		try {
			if (Map.class.isAssignableFrom(target)) {
				Constructor<?> constructor = findMapConstructor(target);
				return constructor.newInstance(new RpcStruct(castMap(struct)));
			}
			// Struct keys that match no field are ignored, and fields without a key keep the value
			// the constructor gave them.
			Object object = target.getDeclaredConstructor().newInstance();
			for (RpcField field : RpcMemberFieldAccess.INSTANCE.listFields(target)) {
				if (struct.containsKey(field.getName())) {
					field.setValue(object, convert(struct.get(field.getName()), field.getType()));
				}
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new RpcSerializationException("Struct does not fit " + target.getName(), e);
		}
	}

	private static Constructor<?> findMapConstructor(Class<?> target) throws NoSuchMethodException {
		// Only public constructors are searched. The first one with a single parameter that an
		// RpcStruct can be passed as, meaning RpcStruct or one of its supertypes, is used.
		for (Constructor<?> constructor : target.getConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();
			if (parameters.length == 1 && parameters[0].isAssignableFrom(RpcStruct.class)) {
				return constructor;
			}
		}
		throw new NoSuchMethodException(target.getName() + "(RpcStruct)");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Map<?, ?> map) {
		return (Map<String, Object>) map;
	}

	/**
	 * Only int, boolean, double and long are wrapped; other primitives such as short or float come
	 * back unchanged and so never pass isInstance.
	 */
	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == Integer.TYPE) {
			return Integer.class;
		} else if (type == Boolean.TYPE) {
			return Boolean.class;
		} else if (type == Double.TYPE) {
			return Double.class;
		} else if (type == Long.TYPE) {
			return Long.class;
		}
		return type;
	}
}
