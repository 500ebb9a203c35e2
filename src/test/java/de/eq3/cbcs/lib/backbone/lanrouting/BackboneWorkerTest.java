/*
 * Deploys BackboneWorker through VertxManager on a free UDP port bound to the interface named by
 * BACKBONE_INTERFACE, after registering one access point in the shared access point map. A socket
 * at the other end of the veth pair then sends unsecured backbone frames to that port, an
 * application frame followed by a network management frame. The first body that appears on
 * rf.in.hmip must be the network management frame, turned into a MAC frame from the device to the
 * access point with the same payload.
 */
package de.eq3.cbcs.lib.backbone.lanrouting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.protocol.hmip.backbone.BackboneFrameContentType;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneHeader;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneSecurityControl;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.management.VertxManager;
import de.eq3.vertx.manager.management.VertxManagerState;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The backbone worker as the start deploys it, on the LAN routing port of one end of a veth pair in the test's own
 * network namespace (maven-surefire-plugin's "backbone" execution, src/test/netns/bin/java).
 */
public class BackboneWorkerTest {

	/** @return the backbone's interface in the test's network namespace; outside one the backbone is not started */
	public static String backboneInterface() {
		// The variable is set only when the test runs inside its own namespace. Without it the
		// test fails at once.
		String name = System.getenv("BACKBONE_INTERFACE");
		assertNotNull(name, "the backbone tests run in their own network namespace (mvn test, execution 'backbone')");
		return name;
	}

	private static final String ACCESS_POINT_ID = "3014F711A0000A9D2C3B4A10";
	private static final String ACCESS_POINT_ADDRESS = "0A1B2C";
	private static final String DEVICE_ADDRESS = "0D0E0F";

	@Test
	void backboneFrameFromTheLanReachesRfIn() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket is closed again so the worker can
		// bind it.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		Properties settings = new Properties();
		settings.setProperty("Lan.Routing.Enabled", "true");
		settings.setProperty("Lan.Routing.Port", Integer.toString(port));
		settings.setProperty("Lan.Routing.Interface", backboneInterface());
		// These settings switch LAN routing on for the chosen port and interface. They are set
		// before the worker is staged below.
		ServiceProperties.init(settings);

		VertxManager manager = new VertxManager();
		Vertx vertx = manager.getVertxInstance();
		try {
			ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(ACCESS_POINT_ID);
			accessPoint.setAddress(ACCESS_POINT_ADDRESS);
			// The access point's address 0A1B2C is the frame's destination, and the assertion
			// later expects this entry's ID on the forwarded frame.
			LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
			accessPoints.put(ACCESS_POINT_ID, accessPoint);
			BlockingQueue<JsonObject> rfIn = new LinkedBlockingQueue<>();
			// Each rf.in.hmip body is queued so the loop can wait on it.
			vertx.eventBus().<JsonObject>consumer("rf.in.hmip", message -> rfIn.add(message.body()));
			// the radio module is open (the backbone worker waits for it)
			vertx.sharedData().getLocalMap(Condition.DEPLOYMENT_CONDITIONS).put("connector.open", Boolean.TRUE);

			manager.stage(BackboneWorker.class.getName(), 1, true);
			// Deployment must succeed before any frame is sent.
			assertEquals(VertxManagerState.DEPLOYMENT_SUCCESSFUL, manager.performDeployments());

			byte[] payload = ByteArrayUtils.getBytes("A0010203");
			// an application frame without backbone security is not taken; a network management frame is
			byte[] application = unsecuredBackboneFrame(BackboneFrameContentType.HM_IP_APPLICATION, payload);
			byte[] frame = unsecuredBackboneFrame(BackboneFrameContentType.HM_IP_NETWORK_MANAGEMENT, payload);
			IncomingFrameDTO incoming = null;
			// another host of the LAN: the other end of the namespace's veth pair
			try (DatagramSocket router = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("169.254.43.2"), 0))) {
				// Up to 50 rounds of about 200 ms each, sending again every round in case the
				// worker's socket is not bound yet. The loop stops at the first body.
				for (int i = 0; i < 50 && incoming == null; i++) {
					// The application frame goes first in each round, so if it were forwarded it
					// would be the first body and fail the content type check.
					router.send(new DatagramPacket(application, application.length, InetAddress.getByName("169.254.43.1"), port));
					router.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("169.254.43.1"), port));
					JsonObject body = rfIn.poll(200, TimeUnit.MILLISECONDS);
					if (body != null) {
						incoming = new IncomingFrameDTO();
						incoming.init(body);
					}
				}
			}
			assertNotNull(incoming, "backbone frame on rf.in.hmip");
			assertEquals(ACCESS_POINT_ID, incoming.getAccessPointId());
			assertTrue(incoming.isBackbone());

			MacHeader header = new MacHeader();
			// The returned index is where the payload starts in the frame data.
			int payloadIndex = header.parseBytes(incoming.getFrameData());
			assertEquals(FrameContentType.HM_IP_NETWORK_MANAGEMENT, header.getFrameContentType());
			// The backbone header's source and destination must come through as the MAC header's
			// addresses.
			assertEquals(DEVICE_ADDRESS, ByteArrayUtils.getHexString(header.getSource()));
			assertEquals(ACCESS_POINT_ADDRESS, ByteArrayUtils.getHexString(header.getDestination()));
			assertArrayEquals(payload, ByteArrayUtils.readToEnd(incoming.getFrameData(), payloadIndex));
		} finally {
			// Shuts the manager down even when an assertion fails.
			manager.shutdown();
		}
	}

	/**
	 * A frame of the device to the access point as a LAN router sends it without backbone security.
	 */
	private static byte[] unsecuredBackboneFrame(BackboneFrameContentType contentType, byte[] payload) throws Exception {
		BackboneHeader header = new BackboneHeader();
		// Security is disabled, the case the worker must refuse for application frames.
		header.setBackboneSecurityControl(BackboneSecurityControl.MAC_SECURITY_DISABLED);
		header.setIpAddressExtensionControl(IPAddressExtensionControl.SINGLE_HOP);
		header.setFrameContentType(contentType);
		header.setLocalHopLimit((byte) 1);
		header.setDestination(ByteArrayUtils.getBytes(ACCESS_POINT_ADDRESS));
		header.setSource(ByteArrayUtils.getBytes(DEVICE_ADDRESS));
		// The IP addresses equal the MAC addresses of a single hop with a hop limit of 1.
		header.setIpDestination(ByteArrayUtils.getBytes(ACCESS_POINT_ADDRESS));
		header.setIpSource(ByteArrayUtils.getBytes(DEVICE_ADDRESS));
		// The encrypted part of the header is written into the same buffer after the plain part,
		// and the payload follows it. getUsedData keeps only the bytes written.
		ByteBuffer buffer = header.getUnencryptedHeaderData();
		header.getEncryptedHeaderData(buffer);
		buffer.put(payload);
		return ByteArrayUtils.getUsedData(buffer);
	}
}
