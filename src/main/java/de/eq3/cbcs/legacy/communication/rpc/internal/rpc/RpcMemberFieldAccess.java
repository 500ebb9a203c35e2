/*
 * Builds, for each class, the list of fields that carry RpcMember, walking from the class up
 * through its superclasses. The list is cached in a concurrent map, so the reflection runs once
 * per class and later calls return the same list. RpcValueConverter uses the shared INSTANCE to
 * fill objects from structs.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Field access by the {@link RpcMember} annotation, including the fields of the super classes.
 */
public final class RpcMemberFieldAccess implements IFieldAccess {

	public static final RpcMemberFieldAccess INSTANCE = new RpcMemberFieldAccess();

	private final Map<Class<?>, List<RpcField>> cache = new ConcurrentHashMap<>();

	@Override
	public List<RpcField> listFields(Class<?> cls) {
		// ConcurrentHashMap runs the mapping function at most once per key, so callers that ask
		// for the same class at the same time wait for one scan instead of each building a list.
		return this.cache.computeIfAbsent(cls, c -> {
			List<RpcField> fields = new ArrayList<>();
			// Fields of the class itself come first, then those of each superclass in turn, and
			// the walk stops before Object.
			for (Class<?> current = c; current != null && current != Object.class; current = current.getSuperclass()) {
				for (Field field : current.getDeclaredFields()) {
					RpcMember member = field.getAnnotation(RpcMember.class);
					if (member != null) {
						fields.add(new RpcField(member.value(), field));
					}
				}
			}
			// The list is wrapped as unmodifiable because the cache hands the same instance to
			// every caller.
			return Collections.unmodifiableList(fields);
		});
	}
}
