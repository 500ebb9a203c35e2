/*
 * Lists the calls a BidCos interface makes back into its logic layer. Every method takes the id of
 * the reporting interface as its first argument, so one implementation can serve several
 * interfaces and keep their devices apart.
 */
package de.eq3.ccu.bidcos.dispatcher.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

/**
 * The callbacks that a BidCos interface calls on its logic layer.
 */
public interface IBackendApi {

    /**
     * This is the only method with a result: the device descriptions for the given interface.
     */
    DeviceDescription[] listDevices(String interfaceId);

    void event(String interfaceId, String address, String valueKey, Object value);

    void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions);

    void deleteDevices(String interfaceId, String[] addresses);

    void updateDevice(String interfaceId, String address, int hint);

    void replaceDevice(String interfaceId, String oldDevice, String newDevice);

    void readdedDevice(String interfaceId, String[] addresses);

    void firmwareUpdateStatusChanged(String interfaceId, String address, int status);
}
