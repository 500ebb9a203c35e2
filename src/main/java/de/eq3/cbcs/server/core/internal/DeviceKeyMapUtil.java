package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The local device keys (SGTIN to 16 byte key) that the key server's local mode uses, in the shared map
 * "devicemanagment.hmip.devices.keys". The optional file named by KeyServer.Local.KeyFile holds lines
 * SGTIN=key (32 hex digits or the Base32 form printed on devices); it is read once, when the map is empty.
 */
public class DeviceKeyMapUtil {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceKeyMapUtil.class);

	private static final String SHARED_MAP_HMIP_DEVICEID_KEY = "devicemanagment.hmip.devices.keys";

	private DeviceKeyMapUtil() {
	}

	/**
	 * @return the shared key map, filled from the key file if it was empty
	 */
	public static LocalMap<String, byte[]> loadKeyMapIfNeeded(Vertx vertx) {
		LocalMap<String, byte[]> keyMap = vertx.sharedData().getLocalMap(SHARED_MAP_HMIP_DEVICEID_KEY);
		String keyFile = ServiceProperties.get("KeyServer.Local.KeyFile", "");
		if (keyMap.isEmpty() && keyFile != null && !keyFile.isEmpty()) {
			Properties keys = new Properties();
			try (InputStream in = new FileInputStream(keyFile)) {
				keys.load(in);
			} catch (IOException e) {
				logger.warn("Could not read the local device keys from " + keyFile, e);
				return keyMap;
			}
			for (String sgtin : keys.stringPropertyNames()) {
				String key = keys.getProperty(sgtin).trim();
				byte[] keyBytes = key.length() == 32 ? ByteArrayUtils.getBytes(key) : ByteArrayUtils.convertKeyStringToBytes(key);
				if (keyBytes == null || keyBytes.length != 16) {
					logger.warn("Ignoring invalid local key for {}", sgtin);
				} else {
					keyMap.put(sgtin.trim().toUpperCase(), keyBytes);
				}
			}
			logger.info("SYSTEM: {} local device keys loaded", keyMap.size());
		}
		return keyMap;
	}
}
