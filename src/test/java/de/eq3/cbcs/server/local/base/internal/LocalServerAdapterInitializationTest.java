/*
 * Deploys LocalServerAdapterInitialization with one HMIP_CCU2 adapter on a serial port path that
 * does not exist. It reads the error type from the first AccessPointErrorNotification on
 * backend.notification.hmip. The second case overrides getSerialComDevice to throw a
 * CommDeviceException that has a message but no cause, and expects a different error type.
 */
package de.eq3.cbcs.server.local.base.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LocalServerAdapterInitializationTest {

	@Test
	void portThatDoesNotExistEndsInErrorNotification() throws Exception {
		assertEquals("LOCAL_ADAPTER_NO_SUCH_PORT", errorTypeOnDeployment(new LocalServerAdapterInitialization()));
	}

	@Test
	void deviceErrorWithoutCauseEndsInErrorNotification() throws Exception {
		assertEquals("LOCAL_ADAPTER_INITIALIZATION_ERROR", errorTypeOnDeployment(new LocalServerAdapterInitialization() {
			@Override
			public ICommDevice getSerialComDevice(String port) throws Exception {
				throw new CommDeviceException("Port " + port + " is not open");
			}
		}));
	}

	private static String errorTypeOnDeployment(LocalServerAdapterInitialization initialization) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("Adapter.1.Type", "HMIP_CCU2");
		settings.setProperty("Adapter.1.Port", "/dev/does-not-exist-hmip");
		settings.setProperty("Adapter.1.Address", "2A1B3C");
		// The adapter settings must be in place before the deployment below.
		ServiceProperties.init(settings);

		Vertx vertx = Vertx.vertx();
		try {
			BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
			vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
			// The deployment itself must finish within 10 s. The failure is expected as a
			// notification, not as a failed deployment.
			vertx.deployVerticle(initialization).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

			// With no notification within 10 s, body stays null and the assertion fails.
			JsonObject body = notifications.poll(10, TimeUnit.SECONDS);
			assertNotNull(body, "error notification");
			AccessPointErrorNotificationDTO notification = new AccessPointErrorNotificationDTO();
			notification.init(body);
			return notification.getErrorType();
		} finally {
			// Closes the Vert.x instance whatever the outcome, waiting up to 10 s.
			vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		}
	}
}
