package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of {@link HMIPAccessPoint} that lives in the local map "devicemanagement.hmip.accesspoints": shareable, so
 * that every verticle works on the same object.
 */
public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable {

    private final DeviceRssiValueCache deviceRssiValueCache = new DeviceRssiValueCache();

    private byte[] backboneKey;

    public ShareableHMIPAccessPoint(String accessPointID) {
        super(accessPointID);
    }

    public DeviceRssiValueCache getDeviceRssiValueCache() {
        return this.deviceRssiValueCache;
    }

    public byte[] getBackboneKey() {
        return this.backboneKey;
    }

    public void setBackboneKey(byte[] backboneKey) {
        this.backboneKey = backboneKey;
    }

    /**
     * @return true if devices other than the access point's own device are registered on this access point
     */
    public boolean hasDevices() {
        for (HMIPDevice device : getDeviceMap().values()) {
            if (!getID().equals(device.getID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the devices of this access point that give radio access over the LAN backbone (devices with a backbone
     *         address)
     */
    public List<HMIPDevice> getRadioAccessController() {
        List<HMIPDevice> radioAccessController = new ArrayList<>();
        for (HMIPDevice device : getDeviceMap().values()) {
            if (device.getBackboneAddress() != null && !device.getBackboneAddress().isEmpty()) {
                radioAccessController.add(device);
            }
        }
        return radioAccessController;
    }

    /**
     * Registers a device that was loaded from the persistence.
     *
     * @param device the loaded device
     * @param maintenanceConfiguration the stored configuration of the device's maintenance channel
     */
    public void addExistingDevice(HMIPDevice device, JsonObject maintenanceConfiguration) {
        addDevice(device);
    }
}
