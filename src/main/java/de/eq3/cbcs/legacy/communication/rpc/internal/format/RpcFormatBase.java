package de.eq3.cbcs.legacy.communication.rpc.internal.format;

import java.util.Collection;
import java.util.Map;

/**
 * Common part of the RPC formats: sorts a value into the kind it is written as.
 */
public abstract class RpcFormatBase {

	/** Kind of an enum constant (written as its name). */
	protected static final int ENUM = 289374234;
	/** Kind of a collection (written as an array). */
	protected static final int COLLECTION = 736476354;
	/** Kind of a map (written as a struct). */
	protected static final int MAP = 320815075;
	/** Kind of an object array that is no String[] (written as an array). */
	protected static final int OBJECT_ARRAY = "[Ljava.lang.Object;".hashCode();

	/**
	 * Returns the kind of the value: 0 for null, {@link #ENUM}, {@link #MAP}, {@link #COLLECTION}, else the hash
	 * code of the class name (java.lang.Integer, [I, ...). Other object arrays are {@link #OBJECT_ARRAY}.
	 */
	protected static int hash(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Enum) {
			return ENUM;
		}
		if (value instanceof Map) {
			return MAP;
		}
		if (value instanceof Collection) {
			return COLLECTION;
		}
		Class<?> cls = value.getClass();
		if (cls.isArray() && !cls.getComponentType().isPrimitive() && cls != String[].class) {
			return OBJECT_ARRAY;
		}
		return cls.getName().hashCode();
	}
}
