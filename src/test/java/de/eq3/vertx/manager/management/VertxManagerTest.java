/*
 * Stages three verticles linked only by annotations: Waiting waits for the condition test.ready,
 * Following waits for the deployment named Ensuring, and Ensuring's start sleeps, records itself
 * and calls Condition.fulfilled. The test then checks that performDeployments reports success,
 * that all three started and that Ensuring started first.
 */
package de.eq3.vertx.manager.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.contract.WaitForDeployment;

import io.vertx.core.AbstractVerticle;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class VertxManagerTest {

	/**
	 * Static so the test can read what the verticles record; it is never cleared, so a second run
	 * in the same JVM would find earlier entries.
	 */
	static final List<String> started = new CopyOnWriteArrayList<>();

	@WaitForCondition("test.ready")
	public static class Waiting extends AbstractVerticle {
		@Override
		public void start() {
			started.add("Waiting");
		}
	}

	public static class Ensuring extends AbstractVerticle {
		@Override
		@EnsuresCondition("test.ready")
		public void start() throws Exception {
			// The delay leaves the other two time to start first if they ignored their
			// annotations, which the first-entry assertion would then catch.
			Thread.sleep(300);
			started.add("Ensuring");
			Condition.fulfilled(this);
		}
	}

	@WaitForDeployment("Ensuring")
	public static class Following extends AbstractVerticle {
		@Override
		public void start() {
			started.add("Following");
		}
	}

	@Test
	void deploysByContract() throws Exception {
		ServiceProperties.init(new Properties());
		VertxManager manager = new VertxManager();
		manager.stage(Waiting.class.getName());
		manager.stage(Following.class.getName());
		// Ensuring is staged last, so it only comes first in started if deployment follows the
		// annotations rather than the staging order.
		manager.stage(Ensuring.class.getName());

		assertEquals(VertxManagerState.DEPLOYMENT_SUCCESSFUL, manager.performDeployments());
		assertEquals(3, started.size());
		assertEquals("Ensuring", started.get(0));
		manager.shutdown();
	}
}
