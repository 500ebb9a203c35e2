package de.eq3.cbcs.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.communication.rpc.RpcFactory;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.server.core.otau.util.FirmwareFileSupport;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user's firmware updates of the radio module stand-in's HmIP-PS over BidCos-RPC: a newer .efw in the firmware
 * folder is sent to the paired device in the background and installed, or sent by the live update; the device comes
 * back with the new version.
 */
class FirmwareUpdateThroughRadioModuleTest {

	/**
	 * A fresh XML-RPC client on the legacy port; the address is always local.
	 */
	private static IServiceApi rpc(int port) {
		return RpcFactory.httpClient(RpcType.XmlRpc, IServiceApi.class, "http://127.0.0.1:" + port, "UTF-8");
	}

	/** getDeviceDescription as a CCU reads it: the struct's members by name. */
	interface DescriptionReader {
		Map<String, Object> getDeviceDescription(String address);
	}

	private static Map<String, Object> description(int port) {
		return RpcFactory.httpClient(RpcType.XmlRpc, DescriptionReader.class, "http://127.0.0.1:" + port, "UTF-8")
				.getDeviceDescription(RunningServer.DEVICE_ID);
	}

	@Test
	void backgroundUpdateAndInstallBringTheNewFirmware(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder, "FirmwareUpdate.BG.OTAU.Home=" + folder.resolve("firmware"))) {
			int port = server.legacyPort;
			server.includeDevice();
			// Version 1.4.0 is in both the file name and the arguments, and the assertions expect
			// 1.4.0.
			FirmwareFileSupport.writeEfw(folder.resolve("firmware/hmip-ps_1_4_0.efw"), 1, 0x0107, 1, 4, 0, 4, 40);
			// The refresh makes the server scan the firmware folder for the new file.
			rpc(port).refreshDeployedDeviceFirmwareList();

			// the update handlers start every 15 s; the image goes to the device frame by frame on the OTAU interval
			server.awaitNotification(n -> "DEVICE_READY_FOR_UPDATE".equals(RunningServer.type(n)), 45);
			Map<String, Object> description = description(port);
			assertEquals("READY_FOR_UPDATE", description.get("FIRMWARE_UPDATE_STATE"));
			assertEquals("1.4.0", description.get("AVAILABLE_FIRMWARE"));
			assertEquals(Boolean.TRUE, description.get("UPDATABLE"));

			// installFirmware comes only after READY_FOR_UPDATE, once the image is on the device.
			assertTrue(rpc(port).installFirmware(RunningServer.DEVICE_ID));
			server.awaitNotification(n -> "DEVICE_UPDATE_STATE_CHANGED".equals(RunningServer.type(n))
					&& "UP_TO_DATE".equals(n.getString("device.updatestate")), 10);
			description = description(port);
			assertEquals("1.4.0", description.get("FIRMWARE"));
			assertEquals("UP_TO_DATE", description.get("FIRMWARE_UPDATE_STATE"));
		}
	}

	@Test
	void liveUpdateRunsThroughUpdateFirmware(@TempDir Path folder) throws Exception {
		// no background update handlers: only the live update sends the firmware
		try (RunningServer server = new RunningServer(folder, "FirmwareUpdate.BG.OTAU.Home="
				+ folder.resolve("firmware"), "FirmwareUpdate.BG.OTAU.handlers.max.permanent=0")) {
			int port = server.legacyPort;
			server.includeDevice();
			FirmwareFileSupport.writeEfw(folder.resolve("firmware/hmip-ps_1_6_2.efw"), 1, 0x0107, 1, 6, 2, 4, 40);
			rpc(port).refreshDeployedDeviceFirmwareList();
			// updateFirmware waits for NEW_FIRMWARE_AVAILABLE, so the server has found the file
			// first.
			server.awaitNotification(n -> "NEW_FIRMWARE_AVAILABLE".equals(n.getString("device.liveupdatestate")), 10);

			assertTrue(rpc(port).updateFirmware(RunningServer.DEVICE_ID));
			server.radio.awaitLine("DEVICE bootloader update end", 20);
			// The version is read only after the device is reincluded following the bootloader's
			// end.
			server.awaitNotification(n -> "DEVICE_REINCLUDED".equals(RunningServer.type(n)), 10);
			assertEquals("1.6.2", description(port).get("FIRMWARE"));
		}
	}
}
