package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.shareddata.Shareable;

/**
 * The form of {@link HMIPDevice} that lives in the local map "devicemanagement.hmip.devices": shareable, so that every
 * verticle works on the same object.
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

    public ShareableHMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, DeviceType deviceType) {
        super(sgtin, deviceDescription, address, deviceType);
    }

    public ShareableHMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, int firmwareVersion,
            int securityCounter, byte telegramCounter, ListenerMode rxModes, DeviceType deviceType) {
        super(sgtin, deviceDescription, address, firmwareVersion, securityCounter, telegramCounter, rxModes, deviceType);
    }
}
