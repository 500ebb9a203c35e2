package de.eq3.vertx.manager.contract;

import io.vertx.core.Verticle;
import io.vertx.core.shareddata.LocalMap;

import java.lang.reflect.Method;

/**
 * Deployment conditions: the names that a verticle's {@link EnsuresCondition} methods promise, kept in the
 * LocalMap "deployment.conditions" that VertxManager polls before it deploys a waiting verticle.
 */
public class Condition {

	public static final String DEPLOYMENT_CONDITIONS = "deployment.conditions";

	private Condition() {
	}

	/**
	 * Marks every condition named by an {@link EnsuresCondition} method of the verticle as fulfilled.
	 */
	public static void fulfilled(final Verticle verticle) {
		final LocalMap<String, Boolean> conditions = verticle.getVertx().sharedData()
				.getLocalMap(DEPLOYMENT_CONDITIONS);
		for (Class<?> clazz = verticle.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (final Method method : clazz.getDeclaredMethods()) {
				final EnsuresCondition ensured = method.getAnnotation(EnsuresCondition.class);
				if (ensured != null) {
					for (final String name : ensured.value()) {
						conditions.put(name, Boolean.TRUE);
					}
				}
			}
		}
	}
}
