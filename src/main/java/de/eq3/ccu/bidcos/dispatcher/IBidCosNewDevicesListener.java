package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

/**
 * Gets the devices and channels that a BidCos interface reports as new.
 */
public interface IBidCosNewDevicesListener {

    void newDevices(DeviceDescription[] deviceDescriptions);
}
